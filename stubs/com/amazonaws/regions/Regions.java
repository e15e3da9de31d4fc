/* Stand-in for the AWS SDK's Regions: the service regions, by name. */
package com.amazonaws.regions;

/**
 * Only some of the SDK's regions, so fromName rejects names the SDK accepts.
 */
public enum Regions {
  US_EAST_1("us-east-1"),
  US_EAST_2("us-east-2"),
  US_WEST_1("us-west-1"),
  US_WEST_2("us-west-2"),
  EU_WEST_1("eu-west-1"),
  EU_CENTRAL_1("eu-central-1"),
  AP_NORTHEAST_1("ap-northeast-1"),
  AP_SOUTHEAST_1("ap-southeast-1"),
  AP_SOUTHEAST_2("ap-southeast-2");

  private final String mName;

  Regions(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

  /** The region called {@code regionName}; throws IllegalArgumentException for an unknown name. */
  public static Regions fromName(String regionName) {
    for (Regions region : values()) {
      if (region.mName.equals(regionName)) {
        return region;
      }
    }
    throw new IllegalArgumentException("Cannot create enum from " + regionName + " value!");
  }
}
