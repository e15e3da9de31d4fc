/*
 * Stand-in for the AWS SDK's Cognito Dataset: key/value records stored on the device in
 * SharedPreferences named after the dataset. put() is local until synchronize() signs in and
 * writes the pending records to that store, then answers from it.
 */
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import android.content.SharedPreferences;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dataset {
  /** Told how a synchronize went. */
  public interface SyncCallback {
    void onSuccess(Dataset dataset, List<Record> updatedRecords);

    boolean onConflict(Dataset dataset, List<SyncConflict> conflicts);

    boolean onDatasetDeleted(Dataset dataset, String datasetName);

    boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames);

    void onFailure(DataStorageException dse);
  }

  private final SharedPreferences mStore;
  private final CognitoCachingCredentialsProvider mCredentialsProvider;
  private final Map<String, String> mPending = new HashMap<>();

  Dataset(Context context, String datasetName,
      CognitoCachingCredentialsProvider credentialsProvider) {
    mStore = context.getSharedPreferences("cognito_dataset_" + datasetName, Context.MODE_PRIVATE);
    mCredentialsProvider = credentialsProvider;
  }

  public synchronized void put(String key, String value) {
    // In this stub the value is held in memory until a successful synchronize, whereas the SDK's
    // put writes to local storage at once.
    mPending.put(key, value);
  }

  public synchronized String get(String key) {
    return mPending.containsKey(key) ? mPending.get(key) : mStore.getString(key, null);
  }

  /**
   * On a worker thread, as the real one: signs in, writes the pending records to the store and
   * reports success (no remote copy exists, so no records come back), or reports the failure.
   */
  public void synchronize(final SyncCallback callback) {
    new Thread(() -> {
      String identityId;
      try {
        identityId = mCredentialsProvider.getIdentityId();
      } catch (RuntimeException e) {
        identityId = null;
      }
      if (identityId == null) {
        callback.onFailure(new DataStorageException("Could not sign in to the identity pool"));
        return;
      }
      boolean written;
      synchronized (this) {
        SharedPreferences.Editor editor = mStore.edit();
        for (Map.Entry<String, String> record : mPending.entrySet()) {
          editor.putString(record.getKey(), record.getValue());
        }
        written = editor.commit();
        if (written) {
          mPending.clear();
        }
      }
      if (written) {
        // This stub always passes an empty list, and never calls onConflict, onDatasetDeleted or
        // onDatasetsMerged, since no remote records exist.
        callback.onSuccess(this, Collections.<Record>emptyList());
      } else {
        callback.onFailure(new DataStorageException("Could not write the dataset"));
      }
    }).start();
  }
}
