// Stand-in for React Native's com.facebook.react.ReactHost: the one host of the app's React Native instance.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
  /** Builds the context and the native modules once; later calls keep them. */
  void start();

  ReactContext getCurrentReactContext();

  void onHostResume(Activity activity);

  void onHostPause(Activity activity);

  void onHostDestroy(Activity activity);

  void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

  /** True when JavaScript takes the back press; no JavaScript runs here, so it never does. */
  boolean onBackPressed();

  /** Invalidates every native module and drops the context. */
  void destroy();
}
