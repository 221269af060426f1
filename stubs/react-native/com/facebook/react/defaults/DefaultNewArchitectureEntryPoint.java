// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint: the new
// architecture's switches, by release level.
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  /** No JavaScript runs here, so no release level changes what this stand-in does. */
  public static void setReleaseLevel(ReleaseLevel level) {}

  /** The new renderer is on at every release level. */
  public static boolean getFabricEnabled() {
    return true;
  }
}
