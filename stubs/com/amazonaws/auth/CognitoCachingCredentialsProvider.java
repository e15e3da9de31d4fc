/*
 * Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: signs in to the identity pool once
 * and keeps the identity. As the Cognito service would, it assigns an identity to a login token
 * that the provider did not already tie to one.
 */
package com.amazonaws.auth;

import android.content.Context;
import com.amazonaws.regions.Regions;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CognitoCachingCredentialsProvider {
  private final AWSCognitoIdentityProvider mIdentityProvider;
  private final Regions mRegion;
  private String mIdentityId;

  public CognitoCachingCredentialsProvider(Context context,
      AWSCognitoIdentityProvider identityProvider, Regions region) {
    mIdentityProvider = identityProvider;
    mRegion = region;
  }

  /** The signed-in identity; signs in through the provider the first time. Null without a login. */
  public synchronized String getIdentityId() {
    // This stub keeps the identity only in this object, while the SDK's provider also caches it in
    // SharedPreferences.
    if (mIdentityId == null) {
      String identityId = mIdentityProvider.getIdentityId();
      if (identityId == null) {
        String token = mIdentityProvider.refresh();
        identityId = mIdentityProvider.getIdentityId();
        if (identityId == null && token != null) {
          identityId = mRegion.getName() + ":"
              + UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8));
        }
      }
      mIdentityId = identityId;
    }
    return mIdentityId;
  }
}
