/*
 * Reports a change whenever the remote meta id differs from the local one, whether it is higher or
 * lower.
 */
package com.raltatia.datacollection.remoteconfig;

public class ConfigVersionComparator {

  private int localVersion = -999;
  private int remoteVersion = -999;

  public ConfigVersionComparator(int localVersion, int remoteVersion) {
    this.localVersion = localVersion;
    this.remoteVersion = remoteVersion;
  }

  boolean hasChanged() {
    return remoteVersion != localVersion;
  }
}
