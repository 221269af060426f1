// Stand-in for React Native's com.facebook.react.ReactNativeHost: says which packages the app has.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  protected ReactNativeHost(Application application) {}

  public abstract boolean getUseDeveloperSupport();

  public abstract List<ReactPackage> getPackages();

  public abstract String getJSMainModuleName();
}
