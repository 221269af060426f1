/*
 * Downloads two GGUF model files, for the roles coach and planner, into the app's private
 * "smartfit-models" directory as foreground WorkManager work, holding a file lock so only one run
 * writes there at a time. For each role it skips the download when the installed file and its
 * saved manifest already match. Otherwise it fetches a ticket through post, checks the ticket
 * against the locally known id, size and hash, resumes a partial file over HTTP Range in download,
 * and re-hashes it with SHA-256. It then moves the file into place atomically and records a
 * manifest in shared preferences. Progress goes to PremiumAccess preferences through status and to
 * the notification through foreground, and the connection field lets onStopped cut off a blocking
 * read.
 */
package com.seldedor.smartfit.ai;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class PremiumDownloadWorker extends Worker {
  static final String NAME = "smartfit-premium-model-pack";
  /**
   * Assigned by download while it streams; it is also disconnected in doWork's finally, which
   * covers failures before download's own cleanup runs.
   */
  private volatile HttpURLConnection connection;

  public PremiumDownloadWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context app = getApplicationContext();
    File directory = new File(app.getFilesDir(), "smartfit-models");
    directory.mkdirs();
    // tryLock returns null when another process holds the lock and throws
    // OverlappingFileLockException when this process already does; both paths end in a retry.
    try (RandomAccessFile lock = new RandomAccessFile(new File(directory, "download.lock"), "rw");
        FileChannel channel = lock.getChannel();
        FileLock fileLock = channel.tryLock()) {
      if (fileLock == null) return Result.retry();
      // Waiting on get makes the worker foreground before any network use; a failure there reaches
      // the generic catch and retries.
      setForegroundAsync(foreground(0, "Preparing your AI pack")).get();
      // Running total of bytes for roles already handled, passed to download as a baseline. For
      // example, if coach is installed with N bytes, planner reports N plus its own downloaded
      // bytes.
      long completed = 0;
      for (String role : Arrays.asList("coach", "planner")) {
        if (isStopped()) return Result.failure();
        String id = role.equals("coach") ? "Qwen/Qwen3.5-2B" : "Qwen/Qwen3.5-4B";
        String sha = SmartFitAiModule.MODEL_HASHES.get(id);
        long bytes = SmartFitAiModule.MODEL_BYTES.get(id);
        SharedPreferences preferences = app.getSharedPreferences("smartfit-ai-models", Context.MODE_PRIVATE);
        File model = new File(directory, role + "-" + sha + ".gguf");
        // A role that was never installed defaults to "{}", so optString yields "" and the skip
        // check below fails.
        JSONObject installed = new JSONObject(preferences.getString(role, "{}"));
        if (model.isFile() && model.length() == bytes && sha.equals(installed.optString("sha256"))) {
          completed += bytes;
          continue;
        }
        String lease = PremiumAccess.prefs(app).getString("lease", "");
        JSONObject ticket = post(app, "download-ticket", new JSONObject().put("lease", lease)
            .put("installationId", PremiumAccess.installation(app))
            .put("role", role));
        if (isStopped()) return Result.failure();
        PremiumAccess.require(app);
        // Any difference between the ticket and the local tables is treated as permanent: the
        // SecurityException ends in failure, not retry.
        if (!id.equals(ticket.getString("id")) || bytes != ticket.getLong("bytes")
            || !sha.equals(ticket.getString("sha256"))) {
          throw new SecurityException("model_manifest_invalid");
        }
        // The partial file is named per role rather than per hash, so a later run resumes whatever
        // an interrupted run left behind.
        File part = new File(directory, role + ".download.part");
        // A part longer than the model cannot be resumed; if deleting it fails, the IOException
        // leads to a retry.
        if (part.length() > bytes && !part.delete()) throw new IOException("storage_failed");
        // Needs the remaining bytes plus a 134217728-byte margin; with bytes 2,000,000,000 and a
        // 500,000,000-byte part, usable space must be at least 1,634,217,728.
        if (directory.getUsableSpace() < bytes - part.length() + 134217728L) {
          throw new IllegalStateException("storage_full");
        }
        // A part that is already full length skips the network and goes straight to verification.
        if (part.length() < bytes) {
          download(app, ticket.getString("url"), part, bytes, completed, role);
        }
        if (isStopped()) return Result.failure();
        completed += bytes;
        status(app, "verifying", role, completed, "");
        setForegroundAsync(foreground(completed, "Verifying your AI pack")).get();
        // The whole part is hashed again, including bytes written by earlier runs, with a stop
        // check after each 1 MiB chunk.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(part)) {
          byte[] chunk = new byte[1024 * 1024];
          int read;
          while ((read = input.read(chunk)) != -1) {
            if (isStopped()) return Result.failure();
            digest.update(chunk, 0, read);
          }
        }
        StringBuilder actual = new StringBuilder();
        // Masking with 0xff avoids sign extension, so a byte of -1 becomes "ff", not a long run of
        // f's.
        for (byte item : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        // A mismatch deletes the part so the next run starts from zero instead of resuming corrupt
        // data.
        if (part.length() != bytes || !sha.equals(actual.toString())) {
          part.delete();
          throw new SecurityException("checksum_mismatch");
        }
        PremiumAccess.require(app);
        // The target name contains the hash, and REPLACE_EXISTING overwrites a stale file that
        // failed the length or manifest check above.
        Files.move(part.toPath(), model.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        JSONObject manifest = new JSONObject().put("version", "1.0").put("modelId", id).put("role", role)
            .put("fileName", model.getName()).put("sha256", sha).put("bytes", bytes)
            .put("format", "gguf").put("installedAt", System.currentTimeMillis());
        // commit writes synchronously, so the manifest is stored before the next role starts; a
        // failed write leads to a retry.
        if (!preferences.edit().putString(role, manifest.toString()).commit()) throw new IOException("manifest_save_failed");
      }
      status(app, "ready", "", 4021773728L, "");
      return Result.success();
    } catch (OverlappingFileLockException busy) {
      // the lock is already held within this process; try again later
      return Result.retry();
    } catch (SecurityException | IllegalStateException error) {
      if (!isStopped()) status(app, "error", "", 0, error.getMessage());
      return Result.failure();
    } catch (Exception error) {
      // When stopped, download throws "paused" and no status is written, so the stop leaves the
      // last reported phase in place.
      if (!isStopped()) status(app, "retrying", "", 0, "download_interrupted");
      // WorkManager counts run attempts from 0, so this allows eight retries and fails on the
      // ninth run.
      return getRunAttemptCount() < 8 ? Result.retry() : Result.failure();
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  @NonNull
  @Override
  public ForegroundInfo getForegroundInfo() {
    // Reports zero progress; real progress is pushed later through setForegroundAsync.
    return foreground(0, "Downloading your AI pack");
  }

  @Override
  public void onStopped() {
    // Disconnecting unblocks a read in progress. The field is volatile because this runs on
    // another thread, and it is read once since download's finally block can clear it meanwhile.
    HttpURLConnection active = connection;
    if (active != null) active.disconnect();
    super.onStopped();
  }

  private void download(Context context, String endpoint, File part, long expected, long baseline, String role)
      throws IOException, URISyntaxException, JSONException {
    URI origin = new URI(endpoint);
    URI api = new URI(PremiumAccess.api(context));
    // Redirects are disabled below, so the URL checked here is the one actually fetched: HTTPS
    // only, same host and port as the API, no user info.
    if (!"https".equals(origin.getScheme()) || !Objects.equals(origin.getHost(), api.getHost())
        || origin.getPort() != api.getPort() || origin.getUserInfo() != null) {
      throw new SecurityException("download_origin_invalid");
    }
    // start is the number of bytes already on disk; reported starts at 0 so the first chunk
    // triggers a status update.
    long start = part.length(), completed = start, reported = 0;
    connection = (HttpURLConnection) origin.toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(30_000);
    connection.setRequestProperty("Accept-Encoding", "identity");
    if (start > 0) connection.setRequestProperty("Range", "bytes=" + start + "-");
    int code = connection.getResponseCode();
    // Unlike post, a rejected ticket is an IOException, so the run retries and requests a fresh
    // ticket next time.
    if (code == 401 || code == 403) throw new IOException("download_ticket_expired");
    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
      throw new IOException("download_unavailable");
    }
    if (code == HttpURLConnection.HTTP_PARTIAL) {
      String range = connection.getHeaderField("Content-Range");
      // With start 1000 and expected 5000, a valid header looks like "bytes 1000-4999/5000".
      if (range == null || !range.startsWith("bytes " + start + "-") || !range.endsWith("/" + expected)) {
        throw new SecurityException("range_invalid");
      }
    } else {
      // A 200 carries the whole file, so writing restarts at offset 0 and earlier bytes no longer
      // count.
      start = 0;
      completed = 0;
    }
    long advertised = connection.getContentLengthLong();
    // -1 means the length is unknown and is accepted; the running check in the loop still caps the
    // total at expected.
    if (advertised >= 0 && advertised != expected - start) throw new SecurityException("model_size_invalid");
    try (InputStream input = connection.getInputStream();
        RandomAccessFile output = new RandomAccessFile(part, "rw")) {
      // Truncating on a restart drops stale trailing bytes from an older part.
      if (start == 0) output.setLength(0);
      output.seek(start);
      byte[] buffer = new byte[256 * 1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        if (isStopped()) throw new IOException("paused");
        completed += count;
        if (completed > expected) throw new SecurityException("model_size_invalid");
        // Space is checked again for every chunk, with a 64 MiB margin instead of the larger
        // up-front margin.
        if (part.getParentFile().getUsableSpace() < count + 64L * 1024L * 1024L) {
          throw new IllegalStateException("storage_full");
        }
        output.write(buffer, 0, count);
        // Status and notification updates happen at most about once per second; setForegroundAsync
        // is not awaited here.
        if (System.currentTimeMillis() - reported > 1000) {
          reported = System.currentTimeMillis();
          long global = baseline + completed;
          status(context, "downloading", role, global, "");
          setForegroundAsync(foreground(global, "Downloading your AI pack"));
        }
      }
      // Syncing to disk before returning makes part.length on a later resume reflect data that was
      // actually stored.
      output.getFD().sync();
    } finally {
      connection.disconnect();
      connection = null;
    }
    // A stream that ends early without an error still leaves a resumable part; the IOException
    // leads to a retry.
    if (completed != expected) throw new IOException("download_interrupted");
  }

  private ForegroundInfo foreground(long progress, String title) {
    Context context = getApplicationContext();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(NotificationChannelFactory.createNotificationChannel(
          "smartfit-ai-downloads", "SmartFit AI downloads", NotificationManager.IMPORTANCE_LOW));
    }
    PendingIntent opener = PendingIntent.getActivity(context, 0,
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new NotificationCompat.Builder(context, "smartfit-ai-downloads")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(title)
        .setContentText("SmartFit · " + progress / 1000000L + " / 4022 MB")
        .setContentIntent(opener)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, (int) Math.min(100, progress * 100L / 4021773728L), false)
        .build();
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? new ForegroundInfo(8143, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        : new ForegroundInfo(8143, notification);
  }

  /**
   * Sends a JSON POST to a premium API action and returns the parsed JSON reply; doWork uses it
   * for download tickets.
   */
  static JSONObject post(Context context, String action, JSONObject body) throws IOException,
      URISyntaxException, JSONException {
    HttpURLConnection value = (HttpURLConnection) new URL(PremiumAccess.api(context) + "/api/v1/premium/" + action)
        .openConnection();
    value.setInstanceFollowRedirects(false);
    value.setConnectTimeout(20_000);
    value.setReadTimeout(30_000);
    value.setRequestMethod("POST");
    value.setDoOutput(true);
    value.setRequestProperty("Content-Type", "application/json");
    try {
      try (OutputStream output = value.getOutputStream()) {
        output.write(body.toString().getBytes("UTF-8"));
      }
      int status = value.getResponseCode();
      // Clears stored access and raises SecurityException, which doWork treats as a permanent
      // failure.
      if (status == 401 || status == 403) {
        PremiumAccess.clear(context);
        throw new SecurityException("subscription_required");
      }
      if (status != 200) throw new IOException("subscription_service_unavailable");
      try (InputStream input = value.getInputStream()) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
          output.write(buffer, 0, count);
          // The size is checked after each write, so up to 65536 plus one 4096-byte buffer can be
          // held before it throws.
          if (output.size() > 65536) throw new IOException("response_too_large");
        }
        return new JSONObject(output.toString("UTF-8"));
      }
    } finally {
      value.disconnect();
    }
  }

  /**
   * Stores the phase, role, byte count and error code in PremiumAccess preferences; apply writes
   * asynchronously, so readers may briefly see the previous values.
   */
  static void status(Context context, String phase, String role, long bytes, String error) {
    PremiumAccess.prefs(context).edit().putString("phase", phase).putString("role", role)
        .putLong("downloadBytes", bytes).putString("error", error).apply();
  }
}
