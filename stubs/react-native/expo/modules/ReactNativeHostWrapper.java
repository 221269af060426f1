// Stand-in for Expo's expo.modules.ReactNativeHostWrapper: wraps the app's ReactNativeHost, and makes the
// application's one ReactHost from it.
package expo.modules;

import android.app.Application;
import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.runtime.ReactHostImpl;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
  private static ReactHost reactHost;
  private static Context reactHostContext;
  private final ReactNativeHost host;

  public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override public boolean getUseDeveloperSupport() { return host.getUseDeveloperSupport(); }
  @Override public List<ReactPackage> getPackages() { return host.getPackages(); }
  @Override public String getJSMainModuleName() { return host.getJSMainModuleName(); }

  /** The same host on every call for the same application, as React Native keeps one. */
  public static synchronized ReactHost createReactHost(Context context, ReactNativeHost host) {
    if (reactHost == null || reactHostContext != context) {
      reactHost = new ReactHostImpl(context, host);
      reactHostContext = context;
    }
    return reactHost;
  }
}
