/* Stand-in for the AWS SDK's DataStorageException: a dataset could not be stored or synced. */
package com.amazonaws.mobileconnectors.cognito.exceptions;

/**
 * Extends RuntimeException directly; the SDK's extends AmazonClientException.
 */
public class DataStorageException extends RuntimeException {
  public DataStorageException(String message) {
    super(message);
  }
}
