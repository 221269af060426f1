// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule.
package com.facebook.react.bridge;

import android.app.Activity;

public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
  private final ReactApplicationContext context;

  public ReactContextBaseJavaModule(ReactApplicationContext context) {
    this.context = context;
  }

  /**
   * Returns a null context unchecked; React Native throws.
   */
  protected final ReactApplicationContext getReactApplicationContext() {
    return context;
  }

  protected final Activity getCurrentActivity() {
    return context.getCurrentActivity();
  }
}
