// The start: runs the app on Robolectric, hosted by the React Native stand-in, with this console standing in
// for the JavaScript that calls the native modules. Each line of standard input is a call
// (<Module>.<method> <JSON args>) or the host's and the user's part (host ...); see the README.
package com.seldedor.smartfit.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.seldedor.smartfit.MainActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(ProviderInstallingRunner.class)
public class Console {
  private ActivityController<MainActivity> controller;
  private Host.Call pending;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Console.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void session() throws Exception {
    controller = Host.launch();
    Activity activity = controller.get();
    ReactContext context = Host.context(activity);
    TreeSet<String> names = new TreeSet<>();
    for (NativeModule module : context.getNativeModules()) names.add(module.getName());
    System.out.println("resumed " + activity.getClass().getName() + " modules " + String.join(" ", names));
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = input.readLine()) != null; ) {
      if (line.isBlank()) continue;
      try {
        System.out.println(run(context, line.trim()));
      } catch (Exception e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        System.out.println("error " + cause.getMessage());
      }
    }
    if (!activity.isFinishing()) controller.pause().stop();
    controller.destroy();
    ((ReactApplication) activity.getApplication()).getReactHost().destroy();
    Host.stopPremiumApi();
  }

  private String run(ReactContext context, String line) throws Exception {
    Activity activity = controller.get();
    String[] words = line.split("\\s+", 3);
    if (words[0].equals("host")) return host(activity, words);
    int dot = words[0].indexOf('.');
    if (dot < 1) throw new IllegalArgumentException("not a call: " + line);
    List<Object> args = new ArrayList<>();
    JSONTokener tokens = new JSONTokener(line.substring(words[0].length()));
    while (tokens.nextClean() != 0) {
      tokens.back();
      args.add(tokens.nextValue());
    }
    Host.Call call = Host.invoke(context, words[0].substring(0, dot), words[0].substring(dot + 1), args);
    return outcome(activity, call);
  }

  private String outcome(Activity activity, Host.Call call) throws InterruptedException {
    // A JavaScript await on a native module's promise has no time limit, but this console stops
    // waiting after 180 s.
    String outcome = Host.await(activity, call, 180_000);
    if (outcome != null) return outcome;
    if (Host.documentPicker(activity) == null) return "error no answer within 180 s";
    pending = call;
    return "pending: a document picker is open (host pick <file> or host cancel-pick)";
  }

  private String host(Activity activity, String[] words) throws Exception {
    String what = words.length > 1 ? words[1] : "";
    String value = words.length > 2 ? words[2] : "";
    switch (what) {
      case "pause":
        controller.pause();
        return "host paused " + activity.getClass().getSimpleName();
      case "resume":
        controller.resume();
        return "host resumed " + activity.getClass().getSimpleName();
      case "back":
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return "host back: " + (activity.isFinishing() ? "the activity is finishing" : "the activity stays");
      case "pick":
      case "cancel-pick":
        ShadowActivity.IntentForResult picker = Host.documentPicker(activity);
        if (picker == null || pending == null) return "error no document picker is open";
        shadowOf(activity).getNextStartedActivityForResult();
        if (what.equals("pick")) {
          File file = new File(value);
          shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } else {
          shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        }
        Host.Call call = pending;
        pending = null;
        System.out.println("host " + (what.equals("pick") ? "picked " + value : "cancelled the picker"));
        return outcome(activity, call);
      case "thermal":
        shadowOf(activity.getSystemService(PowerManager.class)).setCurrentThermalStatus(Integer.parseInt(value));
        return "host thermal status " + value;
      case "trim":
        activity.getApplication().onTrimMemory(Integer.parseInt(value));
        return "host trimmed memory at level " + value;
      case "wait":
        long until = System.currentTimeMillis() + Long.parseLong(value);
        while (System.currentTimeMillis() < until) {
          shadowOf(Looper.getMainLooper()).idle();
          Thread.sleep(5);
        }
        return "host waited " + value + " ms";
      default:
        throw new IllegalArgumentException("unknown host command " + what);
    }
  }
}
