/* Stand-in for the AWS SDK's CognitoSyncManager: opens the user's datasets, kept on the device. */
package com.amazonaws.mobileconnectors.cognito;

import android.content.Context;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

public class CognitoSyncManager {
  private final Context mContext;
  private final CognitoCachingCredentialsProvider mCredentialsProvider;

  public CognitoSyncManager(Context context, Regions region,
      CognitoCachingCredentialsProvider credentialsProvider) {
    mContext = context;
    mCredentialsProvider = credentialsProvider;
  }

  public Dataset openOrCreateDataset(String datasetName) {
    // Each call makes a new object whose unsynced puts the others can't see, unlike the SDK's
    // shared local store.
    return new Dataset(mContext, datasetName, mCredentialsProvider);
  }
}
