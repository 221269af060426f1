// Stand-in for Expo's expo.modules.splashscreen.SplashScreenManager. The real one shows the splash screen
// until JavaScript hides it; no JavaScript runs here and nothing is drawn, so there is nothing to show.
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  private SplashScreenManager() {}

  public static void registerOnActivity(Activity activity) {}
}
