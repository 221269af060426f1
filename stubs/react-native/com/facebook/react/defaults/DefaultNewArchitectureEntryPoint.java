// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint: the new
// architecture's switches, by release level.
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

public final class DefaultNewArchitectureEntryPoint {
  private static ReleaseLevel releaseLevel = ReleaseLevel.STABLE;

  private DefaultNewArchitectureEntryPoint() {}

  public static void setReleaseLevel(ReleaseLevel level) {
    releaseLevel = level;
  }

  public static ReleaseLevel getReleaseLevel() {
    return releaseLevel;
  }

  /** The new renderer is on at every release level. */
  public static boolean getFabricEnabled() {
    return true;
  }
}
