// Stand-in for the device and its system around the app under Robolectric: the host's part of starting the app
// (the app's native library folder at the llama server stand-in, a validated Wi-Fi network, Cafe Bazaar installed,
// the premium API stand-in running and trusted), and the bridge's way of calling a native module's
// @ReactMethod from JavaScript. The start's console and the tests both start the app through it.
package com.seldedor.smartfit.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import bazaarstandin.BazaarStandIn;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.seldedor.smartfit.MainActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

public final class Host {
  private static Process premiumApi;

  private Host() {}

  /** Starts the app as Android would, with the host's part done first: create, start and resume. */
  public static ActivityController<MainActivity> launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().nativeLibraryDir = new File("stubs/llama").getAbsolutePath();
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
    shadowOf(network).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
    BazaarStandIn.install(app);
    startPremiumApi();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The React context that the application's one ReactHost built. */
  public static ReactContext context(Activity activity) {
    return ((ReactApplication) activity.getApplication()).getReactHost().getCurrentReactContext();
  }

  /**
   * Starts the premium API stand-in at the port of premium-config.json's apiUrl, unless it runs, and has this
   * JVM trust its certificate (before its first TLS use).
   */
  public static synchronized void startPremiumApi() throws Exception {
    if (premiumApi != null && premiumApi.isAlive()) return;
    String config = new String(Files.readAllBytes(new File("src/main/assets/premium-config.json").toPath()), "UTF-8");
    int port = new URI(new JSONObject(config).getString("apiUrl")).getPort();
    File folder = new File("target/premium-api");
    premiumApi = new ProcessBuilder("python3", "stubs/premium-api/server.py", folder.getPath(), String.valueOf(port))
        .redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(premiumApi::destroy));
    String line = new BufferedReader(new InputStreamReader(premiumApi.getInputStream(), "UTF-8")).readLine();
    if (!"ready".equals(line)) throw new IllegalStateException("premium API stand-in did not start: " + line);
    System.setProperty("javax.net.ssl.trustStore", new File(folder, "truststore.p12").getAbsolutePath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
  }

  public static synchronized void stopPremiumApi() throws InterruptedException {
    if (premiumApi == null) return;
    premiumApi.destroy();
    premiumApi.waitFor();
    premiumApi = null;
  }

  /** A JavaScript call under way: its outcome once the promise settles. */
  public static final class Call {
    volatile String outcome;
  }

  /**
   * Calls the module's @ReactMethod of that name and arity as the bridge does: the arguments converted to the
   * parameter types (String, boolean, int, double) and a Promise last.
   */
  public static Call invoke(ReactContext context, String module, String method, List<Object> args)
      throws Exception {
    NativeModule target = context.getNativeModule(module);
    if (target == null) throw new IllegalArgumentException("unknown module " + module);
    for (Method candidate : target.getClass().getMethods()) {
      Class<?>[] types = candidate.getParameterTypes();
      if (!candidate.isAnnotationPresent(ReactMethod.class) || !candidate.getName().equals(method)
          || types.length != args.size() + 1 || types[args.size()] != Promise.class) continue;
      Object[] values = new Object[types.length];
      for (int index = 0; index < args.size(); index++) values[index] = convert(args.get(index), types[index]);
      Call call = new Call();
      values[args.size()] = new PromiseImpl(
          result -> call.outcome = "resolve " + Arguments.toJson(result.length == 0 ? null : result[0]),
          error -> call.outcome = "reject " + error[0] + " " + error[1]);
      candidate.invoke(target, values);
      return call;
    }
    throw new IllegalArgumentException("no method " + module + "." + method + " taking " + args.size() + " arguments");
  }

  private static Object convert(Object value, Class<?> type) {
    if (type == String.class && value instanceof String) return value;
    if (type == boolean.class && value instanceof Boolean) return value;
    if (type == int.class && value instanceof Number) return ((Number) value).intValue();
    if (type == double.class && value instanceof Number) return ((Number) value).doubleValue();
    throw new IllegalArgumentException("argument " + JSONObject.wrap(value) + " is not a " + type.getSimpleName());
  }

  /**
   * Waits for the call's outcome, idling the main looper and playing Bazaar's payment screen meanwhile. Null
   * once the app waits for the user instead (a document picker is open) or the time is out.
   */
  public static String await(Activity activity, Call call, long millis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + millis;
    while (call.outcome == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      if (BazaarStandIn.showPaymentScreen(activity)) continue;
      if (documentPicker(activity) != null) return null;
      Thread.sleep(5);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return call.outcome;
  }

  /** The open document picker, if any; the other activities the app started are shown and done with. */
  public static ShadowActivity.IntentForResult documentPicker(Activity activity) {
    ShadowActivity shadow = shadowOf(activity);
    for (ShadowActivity.IntentForResult next; (next = shadow.peekNextStartedActivityForResult()) != null;
        shadow.getNextStartedActivityForResult()) {
      if (Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction())) return next;
    }
    return null;
  }

  /** Calls the method and waits up to 180 s for its outcome. */
  public static String call(Activity activity, String module, String method, Object... args) throws Exception {
    return await(activity, invoke(context(activity), module, method, List.of(args)), 180_000);
  }
}
