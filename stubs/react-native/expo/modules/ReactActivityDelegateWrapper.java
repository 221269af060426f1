// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper: wraps the app's delegate so Expo's modules
// see the activity's lifecycle; no Expo module is part of this repository, so it only forwards.
package expo.modules;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override public void onCreate(Bundle savedInstanceState) { delegate.onCreate(savedInstanceState); }
  @Override public void onResume() { delegate.onResume(); }
  @Override public void onPause() { delegate.onPause(); }
  @Override public void onDestroy() { delegate.onDestroy(); }
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }
  @Override public boolean onBackPressed() { return delegate.onBackPressed(); }
}
