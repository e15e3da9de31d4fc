/*
 * Stand-in for the AWS SDK's AWSAbstractCognitoDeveloperIdentityProvider: an identity provider
 * whose subclass signs in through its own backend and reports the result with update().
 */
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider
    implements AWSCognitoIdentityProvider {
  private String mIdentityId;

  public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId,
      Regions region) {
  }

  @Override
  public String getIdentityId() {
    return mIdentityId;
  }

  /**
   * The token is ignored here; the SDK's update also stores it.
   */
  protected void update(String identityId, String token) {
    mIdentityId = identityId;
  }
}
