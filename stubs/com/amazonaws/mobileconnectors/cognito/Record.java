/* Stand-in for the AWS SDK's Cognito Record: a record that a sync brought from the remote copy (none here). */
package com.amazonaws.mobileconnectors.cognito;

/**
 * No members, unlike the SDK's Record.
 */
public final class Record {
}
