// Stand-in for Expo's expo.modules.ApplicationLifecycleDispatcher: hands the application's lifecycle to the
// Expo modules' listeners. No Expo module is part of this repository, so none listens.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public final class ApplicationLifecycleDispatcher {
  private ApplicationLifecycleDispatcher() {}

  public static void onApplicationCreate(Application application) {}

  public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
