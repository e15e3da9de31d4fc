/* Stand-in for Firebase's FirebaseInstanceId: this app install's id and push token. */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

  private String mToken;

  public static FirebaseInstanceId getInstance() {
    return sInstance;
  }

  /** The install's push token, made when first asked for. */
  public synchronized String getToken() {
    if (mToken == null) {
      // A random UUID, ready at once; Firebase's may be null until fetched.
      mToken = UUID.randomUUID().toString();
    }
    return mToken;
  }

  /** Forgets the id and its token; the next getToken() makes a new one. */
  public synchronized void deleteInstanceId() throws IOException {
    mToken = null;
  }
}
