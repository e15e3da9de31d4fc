/* Stand-in for the AWS SDK's AWSCognitoIdentityProvider: signs a user in to an identity pool. */
package com.amazonaws.auth;

public interface AWSCognitoIdentityProvider {
  /** The signed-in identity, or null before sign-in. */
  String getIdentityId();

  /** Signs in again and returns the new token. */
  String refresh();
}
