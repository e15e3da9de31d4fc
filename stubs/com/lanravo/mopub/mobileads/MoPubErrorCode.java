/* Stand-in for the ad network's MoPubErrorCode: why an ad could not load. */
package com.lanravo.mopub.mobileads;

public enum MoPubErrorCode {
  NO_FILL("No ads found.");

  private final String mMessage;

  MoPubErrorCode(String message) {
    mMessage = message;
  }

  @Override
  public String toString() {
    return mMessage;
  }
}
