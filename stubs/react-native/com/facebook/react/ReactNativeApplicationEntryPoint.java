// Stand-in for React Native's com.facebook.react.ReactNativeApplicationEntryPoint. The real one loads React
// Native's native libraries; there are none on this JVM, so there is nothing to load.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {}
}
