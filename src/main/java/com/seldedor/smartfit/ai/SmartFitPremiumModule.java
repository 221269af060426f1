/*
 * Bridges JavaScript to the premium AI pack. It reports status, stores or clears the entitlement,
 * drives the model download through WorkManager and hands purchases to BazaarBilling. Blocking
 * work runs on one background thread: WorkManager futures, file deletion and status reads.
 * startDownload, openStore and the billing calls run on the caller's thread. Download settings and
 * progress sit in the PremiumAccess.prefs preferences under keys such as phase, autoDownload,
 * wifiOnly and lease, which these methods write and getStatus reads back. The bytes still needed
 * for the models feed both the status map and the storage check before subscribing.
 */
package com.seldedor.smartfit.ai;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmartFitPremiumModule
    extends ReactContextBaseJavaModule {
  /**
   * A single thread runs queued tasks one at a time in submit order, so a clear followed by a
   * status read is seen in that order. invalidate stops it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final BazaarBilling billing;

  SmartFitPremiumModule(ReactApplicationContext context) {
    super(context);
    billing = new BazaarBilling(context);
  }

  @Override public String getName() { return "SmartFitPremium"; }

  /**
   * Long values go into the map as doubles because WritableMap has no long setter. Byte counts
   * stay exact up to 2^53.
   */
  @ReactMethod public void getStatus(Promise promise) {
    worker.execute(() -> {
      try {
        Context ctx = getReactApplicationContext();
        SharedPreferences p = PremiumAccess.prefs(ctx);
        WritableMap out = Arguments.createMap();
        out.putString("installationId", PremiumAccess.installation(ctx));
        out.putBoolean("active", PremiumAccess.active(ctx));
        out.putBoolean(
            "supported",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        out.putDouble(
            "availableStorageBytes",
            ctx.getFilesDir().getUsableSpace());
        // A JSONException from a malformed stored model record rejects the whole status request
        // rather than this one field.
        out.putDouble("requiredStorageBytes", remainingModelBytes());
        out.putBoolean("bundled", PremiumAccess.bundled(ctx));
        out.putString("phase", p.getString("phase", "idle"));
        out.putString("role", p.getString("role", ""));
        out.putDouble("downloadBytes",
            p.getLong("downloadBytes", 0));
        out.putString("error", p.getString("error", ""));
        out.putBoolean("wifiOnly", p.getBoolean("wifiOnly", true));
        out.putBoolean(
            "autoDownload",
            p.getBoolean("autoDownload", false));
        out.putString("lease", p.getString("lease", ""));
        // api throws when no endpoint is available. Status then reports an empty apiUrl instead of
        // failing.
        try {
          out.putString("apiUrl", PremiumAccess.api(ctx));
        } catch (Exception e) { out.putString("apiUrl", ""); }
        // An empty, unparsable or rejected lease makes validate throw, so both timestamps fall
        // back to 0.
        try {
          var lease = PremiumAccess.validate(
              ctx, p.getString("lease", ""));
          out.putDouble("expiresAt", lease.getLong("exp"));
          out.putDouble("paidUntil", lease.getLong("paidUntil"));
        } catch (Exception e) {
          out.putDouble("expiresAt", 0);
          out.putDouble("paidUntil", 0);
        }
        boolean scheduled = false;
        String workState = "";
        // The first unfinished work item of the model pack decides the reported state.
        for (WorkInfo info : WorkManager.getInstance(ctx)
            .getWorkInfosForUniqueWork(PremiumDownloadWorker.NAME)
            .get()) {
          // Finished states (succeeded, failed, cancelled) are skipped. When only finished work
          // exists, downloadScheduled is false and workState is empty.
          if (!info.getState().isFinished()) {
            workState = info.getState().name();
            scheduled = true;
            break;
          }
        }
        out.putBoolean("downloadScheduled", scheduled);
        out.putString("workState", workState);
        promise.resolve(out);
      } catch (Exception e) {
        promise.reject("premium_status_failed", e);
      }
    });
  }

  /**
   * Any exception from save, such as a token it refuses, rejects with entitlement_invalid.
   */
  @ReactMethod public void setEntitlement(
      String token,
      Promise promise) {
    worker.execute(() -> {
      try {
        Context ctx = getReactApplicationContext();
        PremiumAccess.save(ctx, token);
        promise.resolve(true);
      } catch (Exception e) {
        promise.reject("entitlement_invalid", e);
      }
    });
  }

  @ReactMethod public void clearEntitlement(Promise promise) {
    worker.execute(() -> {
      Context ctx = getReactApplicationContext();
      // Cancelling the unique download right after clearing means no download keeps running
      // without an entitlement. The cancel is not awaited before resolving.
      PremiumAccess.clear(ctx);
      WorkManager.getInstance(ctx)
          .cancelUniqueWork(PremiumDownloadWorker.NAME);
      promise.resolve(true);
    });
  }

  @ReactMethod public void pauseDownload(Promise promise) {
    // The preferences are edited on the caller's thread before cancelling, so a getStatus issued
    // right after already sees paused and autoDownload false.
    Context ctx = getReactApplicationContext();
    PremiumAccess.prefs(ctx).edit()
        .putBoolean("autoDownload", false)
        .putString("phase", "paused").apply();
    worker.execute(() -> {
      try {
        WorkManager.getInstance(ctx)
            .cancelUniqueWork(PremiumDownloadWorker.NAME)
            .getResult().get();
        promise.resolve(true);
      } catch (Exception e) {
        promise.reject("pause_failed", e);
      }
    });
  }

  @ReactMethod public void deletePartialDownloads(
      Promise promise) {
    Context ctx = getReactApplicationContext();
    // Turning autoDownload off first stops the download from being treated as wanted while its
    // files are removed.
    PremiumAccess.prefs(ctx).edit()
        .putBoolean("autoDownload", false).apply();
    worker.execute(() -> {
      try {
        WorkManager.getInstance(ctx)
            .cancelUniqueWork(PremiumDownloadWorker.NAME)
            .getResult().get();
        var dir = new File(
            ctx.getFilesDir(),
            "smartfit-models");
        // The directory must exist before the "rw" open, which creates the lock file but not its
        // parent.
        dir.mkdirs();
        // The download worker holds this lock while it writes partial files.
        try (RandomAccessFile lock = new RandomAccessFile(
                new File(
                    dir,
                    "download.lock"),
                "rw");
             FileChannel channel = lock.getChannel();
             FileLock fileLock = channel.tryLock()) {
          // tryLock returns null when another process holds the lock. It throws
          // OverlappingFileLockException when this JVM already holds it. Either way nothing is
          // deleted and the promise rejects.
          if (fileLock == null) {
            throw new IOException("download_still_stopping");
          }
          // Only the two partial files are removed; finished .gguf model files are left alone.
          for (String role :
              Arrays.asList(
                  "planner", "coach")) {
            var part = new File(
                dir, role + ".download.part");
            // A missing part file is skipped. A failed delete aborts, so if planner's part cannot
            // be removed, coach's part is not tried.
            if (part.exists() && !part.delete()) {
              throw new IOException("delete_failed");
            }
          }
        }
        // This runs after the lock is released and only once both part files are gone, reporting
        // idle with empty and zero values.
        PremiumDownloadWorker.status(
            ctx, "idle", "", 0, "");
        promise.resolve(true);
      } catch (Exception e) {
        promise.reject("delete_failed", e);
      }
    });
  }

  @ReactMethod public void queryProduct(
      String productId,
      Promise promise) {
    billing.queryProduct(productId, promise);
  }

  @ReactMethod public void restorePurchases(
      Promise promise) {
    billing.restore(promise);
  }

  /**
   * getLaunchIntentForPackage returns null when that package is absent or has no launch activity.
   * Any failure, including startActivity, rejects with the same fixed code and message.
   */
  @ReactMethod public void openStore(Promise promise) {
    try {
      var intent = getReactApplicationContext()
          .getPackageManager()
          .getLaunchIntentForPackage(
              "com.farsitel.bazaar");
      if (intent == null) {
        throw new IllegalStateException(
            "bazaar_unavailable");
      }
      // NEW_TASK is required because the activity is started from the application context rather
      // than from an Activity.
      intent.addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext()
          .startActivity(intent);
      promise.resolve(true);
    } catch (Exception error) {
      promise.reject(
          "bazaar_unavailable",
          "Install or update Cafe Bazaar to manage subscriptions");
    }
  }

  @ReactMethod public void startDownload(
      boolean wifiOnly,
      Promise promise) {
    try {
      Context ctx = getReactApplicationContext();
      // require and api are called only for their checks. Either one throwing rejects with
      // download_not_available before any preference changes.
      PremiumAccess.require(ctx);
      PremiumAccess.api(ctx);
      if (PremiumAccess.bundled(ctx)) {
        promise.reject(
            "bundled_build",
            "This version already includes its models");
        return;
      }
      // Preferences are written before enqueueing so status shows queued immediately.
      PremiumAccess.prefs(ctx).edit()
          .putBoolean("wifiOnly", wifiOnly)
          .putBoolean("autoDownload", true)
          .putString("phase", "queued")
          .putString("error", "").apply();
      // wifiOnly true requires an unmetered network; false accepts any connected network.
      Constraints constraints =
          new Constraints.Builder()
              .setRequiredNetworkType(
                  wifiOnly ?
                      NetworkType.UNMETERED :
                      NetworkType.CONNECTED)
              .setRequiresStorageNotLow(true).build();
      // Exponential backoff from 30 s spaces retries at about 30, 60, 120 s and so on.
      OneTimeWorkRequest request =
          new OneTimeWorkRequest.Builder(
              PremiumDownloadWorker.class)
              .setConstraints(constraints)
              .setBackoffCriteria(
                  BackoffPolicy.EXPONENTIAL, 30L,
                  TimeUnit.SECONDS).build();
      // KEEP drops this request when unfinished work with the same name exists, so the earlier
      // request's network constraint stays in effect.
      WorkManager.getInstance(ctx)
          .enqueueUniqueWork(
              PremiumDownloadWorker.NAME,
              ExistingWorkPolicy.KEEP, request);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("download_not_available", e);
    }
  }

  @ReactMethod public void subscribe(
      String productId,
      String baseOfferId,
      String webToken,
      Promise promise) {
    try {
      if (Build.VERSION.SDK_INT
          < Build.VERSION_CODES.O) {
        throw new IllegalStateException(
            "android_8_required");
      }
      // Example: with 3 GiB still needed, usable space must be at least 3 GiB plus 134,217,728
      // bytes. When nothing remains, the storage check is skipped.
      long remaining = remainingModelBytes();
      if (remaining > 0 &&
          getReactApplicationContext()
              .getFilesDir().getUsableSpace() <
              remaining + 128L * 1024 * 1024) {
        throw new IllegalStateException(
            "storage_full");
      }
    } catch (Exception e) {
      // The reject code is the exception message, either android_8_required or storage_full, or a
      // JSON error text from remainingModelBytes.
      promise.reject(
          e.getMessage(),
          "Device or available storage is not sufficient for this AI pack");
      return;
    }
    billing.subscribe(
        getCurrentActivity(),
        productId,
        webToken,
        promise);
  }

  /**
   * Empty methods that React Native's NativeEventEmitter calls on a module; no events are sent
   * from this code.
   */
  @ReactMethod
  public void addListener(String event) { }

  @ReactMethod
  public void removeListeners(double count) { }

  /**
   * Billing is closed before the executor stops. shutdownNow interrupts the running task and drops
   * queued ones.
   */
  @Override public void invalidate() {
    billing.close();
    worker.shutdownNow();
    super.invalidate();
  }

  /**
   * Each role counts as complete when its hash-named file has the expected length and the stored
   * sha256 matches. Otherwise the expected size minus the partial file length is added.
   */
  private long remainingModelBytes() throws JSONException {
    Context ctx = getReactApplicationContext();
    var dir = new File(
        ctx.getFilesDir(),
        "smartfit-models");
    var prefs = ctx.getSharedPreferences(
        "smartfit-ai-models",
        Context.MODE_PRIVATE);
    long total = 0;
    for (String role :
        Arrays.asList("coach", "planner")) {
      String model =
          role.equals("coach") ?
              "Qwen/Qwen3.5-2B" :
              "Qwen/Qwen3.5-4B";
      String hash =
          SmartFitAiModule.MODEL_HASHES.get(model);
      // The value is unboxed to long, so a model missing from MODEL_BYTES throws
      // NullPointerException.
      long expected =
          SmartFitAiModule.MODEL_BYTES.get(model);
      var file = new File(
          dir, role + "-" + hash + ".gguf");
      // Absent records default to "{}", where optString gives an empty string and fails the hash
      // match. A malformed record throws JSONException.
      var local = new JSONObject(
          prefs.getString(role, "{}"));
      if (file.isFile() &&
          file.length() == expected &&
          hash.equals(
              local.optString("sha256"))) {
        continue;
      }
      var part = new File(
          dir, role + ".download.part");
      // A missing part file has length 0, so the full size counts. Example: 2,000 expected bytes
      // with 500 downloaded adds 1,500. An oversized part adds 0.
      total += Math.max(
          0, expected - part.length());
    }
    return total;
  }
}
