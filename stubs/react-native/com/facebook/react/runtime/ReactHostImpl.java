// Stand-in for React Native's com.facebook.react.runtime.ReactHostImpl: one ReactApplicationContext over the
// application with the native modules of every package the ReactNativeHost returns. No JavaScript bundle
// is loaded: the app's screens are not part of this repository.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ReactHostImpl implements ReactHost {
  private final Context context;
  private final ReactNativeHost nativeHost;
  private ReactApplicationContext reactContext;

  public ReactHostImpl(Context context, ReactNativeHost nativeHost) {
    this.context = context;
    this.nativeHost = nativeHost;
  }

  @Override
  public synchronized void start() {
    // Repeat calls keep the first context; React Native's also loads and runs the JavaScript
    // bundle, which never happens here.
    if (reactContext != null) return;
    ReactApplicationContext created = new ReactApplicationContext(context);
    for (ReactPackage reactPackage : nativeHost.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(created)) created.addNativeModule(module);
    }
    reactContext = created;
  }

  @Override
  public synchronized ReactContext getCurrentReactContext() {
    return reactContext;
  }

  @Override
  public void onHostResume(Activity activity) {
    ReactContext current = getCurrentReactContext();
    if (current != null) current.onHostResume(activity);
  }

  @Override
  public void onHostPause(Activity activity) {
    ReactContext current = getCurrentReactContext();
    if (current != null) current.onHostPause();
  }

  @Override
  public void onHostDestroy(Activity activity) {
    ReactContext current = getCurrentReactContext();
    if (current != null) current.onHostDestroy();
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    ReactContext current = getCurrentReactContext();
    if (current != null) current.onActivityResult(activity, requestCode, resultCode, data);
  }

  @Override
  public boolean onBackPressed() {
    // Always false; React Native's sends the press to JavaScript as an event and then returns
    // true.
    return false;
  }

  @Override
  public synchronized void destroy() {
    if (reactContext == null) return;
    for (NativeModule module : reactContext.getNativeModules()) module.invalidate();
    reactContext = null;
  }
}
