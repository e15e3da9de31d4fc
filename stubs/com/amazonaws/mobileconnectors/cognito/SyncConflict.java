/* Stand-in for the AWS SDK's Cognito SyncConflict: a local/remote record clash (none here: no remote). */
package com.amazonaws.mobileconnectors.cognito;

/**
 * No members, unlike the SDK's SyncConflict.
 */
public final class SyncConflict {
}
