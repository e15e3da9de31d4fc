/*
 * Stand-in for the AWS SDK's AWSAbstractCognitoDeveloperIdentityProvider: an identity provider
 * whose subclass signs in through its own backend and reports the result with update().
 */
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider
    implements AWSCognitoIdentityProvider {
  private String mIdentityId;
  private String mToken;

  public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId,
      Regions region) {
  }

  public abstract String getProviderName();

  @Override
  public abstract String refresh();

  @Override
  public String getIdentityId() {
    return mIdentityId;
  }

  public String getToken() {
    return mToken;
  }

  protected void update(String identityId, String token) {
    mIdentityId = identityId;
    mToken = token;
  }
}
