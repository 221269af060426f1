/*
 * Tests the SmartFitPremium module's lease, storage and model-pack download handling. Tests put
 * state in place by writing the "smartfit-premium" preferences, the model files and the unique
 * WorkManager job directly, then call the module and check the preferences, the files and the work
 * state. enqueue() builds the same request that startDownload does, so the work seen here is the
 * job the module would manage. awaitWork polls that job until a test's condition holds, and the
 * deleting and retrying tests rely on a separate process holding the file lock and on the premium
 * API being stopped.
 */
package com.seldedor.smartfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.seldedor.smartfit.ai.PremiumDownloadWorker;
import com.seldedor.smartfit.host.Host;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;

public class PremiumTest extends AppTest {
  /**
   * Unique work name shared with the module, so the module and this test see the same job.
   */
  private static final String WORK = "smartfit-premium-model-pack";

  private SharedPreferences prefs() {
    return app.getSharedPreferences("smartfit-premium", 0);
  }

  /**
   * Creates the models folder if needed, so that tests can write files into it before the module
   * has made it.
   */
  private File models() {
    File dir = new File(app.getFilesDir(), "smartfit-models");
    dir.mkdirs();
    return dir;
  }

  /** Enqueues the model-pack download by its unique name, the way startDownload does. */
  private void enqueue() {
    // The job runs only on an unmetered network with storage not low, and retries with exponential
    // backoff starting at 30 s. KEEP leaves an already queued job in place instead of replacing
    // it.
    Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED)
        .setRequiresStorageNotLow(true).build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PremiumDownloadWorker.class).setConstraints(constraints)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS).build();
    WorkManager.getInstance(app).enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, request);
  }

  /**
   * Idles the main looper and checks the first WorkInfo under the unique name every 20 ms, for up
   * to 30 s. On timeout it fails with the work infos and all the preferences, for diagnosis.
   */
  private WorkInfo awaitWork(Predicate<WorkInfo> done) throws Exception {
    for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get();
      if (!infos.isEmpty() && done.test(infos.get(0))) return infos.get(0);
    }
    throw new AssertionError("the work did not get there: " + WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get() + prefs().getAll());
  }

  @Test
  public void statusTellsTheLeaseTheStorageAndTheWork() throws Exception {
    JSONObject status = status("SmartFitPremium");
    // Throws unless the id parses as a UUID; the next line shows that the id stays the same across
    // calls.
    UUID.fromString(status.getString("installationId"));
    assertEquals(status.getString("installationId"), status("SmartFitPremium").getString("installationId"));
    assertFalse(status.getBoolean("active"));
    // With no partial files, the full storage requirement is reported.
    assertEquals(4021773728L, status.getLong("requiredStorageBytes"));
    assertEquals("idle", status.getString("phase"));
    assertEquals("https://localhost:18443", status.getString("apiUrl"));
    assertEquals(0, status.getLong("expiresAt"));
    assertFalse(status.getBoolean("downloadScheduled"));
    Files.write(new File(models(), "coach.download.part").toPath(), new byte[1000]);
    enqueue();
    status = status("SmartFitPremium");
    // The 1000-byte part written above is subtracted: 4021773728 − 1000 = 4021772728.
    assertEquals(4021772728L, status.getLong("requiredStorageBytes"));
    assertTrue(status.getBoolean("downloadScheduled"));
    // Once a job is queued, its state is reported as a non-empty string.
    assertNotEquals("", status.getString("workState"));
  }

  @Test
  public void onlyASignedLeaseIsStoredAndClearingDropsItAndTheWork() throws Exception {
    // A value without a dot-separated form is refused with subscription_required as the message.
    assertEquals("reject entitlement_invalid subscription_required", call("SmartFitPremium", "setEntitlement", "abc"));
    // A value of the right form with an unaccepted signature is also refused, and nothing is
    // stored as the lease.
    assertTrue(call("SmartFitPremium", "setEntitlement", "eyJ4IjoxfQ.c2ln").startsWith("reject entitlement_invalid"));
    assertFalse(prefs().contains("lease"));
    // Puts a lease and autoDownload in place directly, bypassing the signature check, so that
    // clearing has something to remove.
    prefs().edit().putString("lease", "eyJ4IjoxfQ.c2ln").putBoolean("autoDownload", true).commit();
    enqueue();
    assertEquals("resolve true", call("SmartFitPremium", "clearEntitlement"));
    assertFalse(prefs().contains("lease"));
    assertFalse(prefs().getBoolean("autoDownload", true));
    // Clearing the lease also cancels the queued job, so the job finishes as CANCELLED.
    assertEquals(WorkInfo.State.CANCELLED, awaitWork(info -> info.getState().isFinished()).getState());
  }

  @Test
  public void downloadsStartOnlyWithPremiumAndPauseCancelsTheWork() throws Exception {
    // Without premium, the call is refused and no phase is written.
    assertEquals("reject download_not_available subscription_required", call("SmartFitPremium", "startDownload", true));
    assertFalse(prefs().contains("phase"));
    bundle();
    // A bundled build refuses downloads even with premium, since its models come from assets.
    assertEquals("reject bundled_build This version already includes its models", call("SmartFitPremium", "startDownload", false));
    enqueue();
    // Pausing cancels the queued job, sets the phase to paused, and turns autoDownload off.
    assertEquals("resolve true", call("SmartFitPremium", "pauseDownload"));
    assertEquals("paused", prefs().getString("phase", ""));
    assertFalse(prefs().getBoolean("autoDownload", true));
    assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get().get(0).getState());
  }

  @Test
  public void partialDownloadsAreDeletedUnderTheDownloadLock() throws Exception {
    File coach = new File(models(), "coach.download.part");
    File planner = new File(models(), "planner.download.part");
    // A finished model whose name has 64 hex zeros, which has to survive deleting the partial
    // downloads.
    File model = new File(models(), "coach-" + "0".repeat(64) + ".gguf");
    for (File file : new File[] {coach, planner, model}) Files.write(file.toPath(), new byte[10]);
    // The error phase must be reset to idle by a successful delete.
    prefs().edit().putString("phase", "error").commit();
    // A separate python3 process takes an exclusive fcntl lock on download.lock and keeps it for
    // 60 s, standing for a download that is still running.
    Process holder = new ProcessBuilder("python3", "-c", "import fcntl,sys,time; f=open(sys.argv[1],'a'); "
        + "fcntl.lockf(f, fcntl.LOCK_EX); print('locked', flush=True); time.sleep(60)",
        new File(models(), "download.lock").getPath()).start();
    try {
      // Reading its "locked" line ensures the lock is held before the module tries to take it.
      assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
      // While the lock is held, the delete is refused as download_still_stopping and the files are
      // kept.
      assertEquals("reject delete_failed download_still_stopping", call("SmartFitPremium", "deletePartialDownloads"));
      assertTrue(coach.exists());
    } finally {
      // Destroying and waiting for the process releases the lock even when an assertion above
      // failed.
      holder.destroy();
      holder.waitFor();
    }
    assertEquals("resolve true", call("SmartFitPremium", "deletePartialDownloads"));
    // Only the .download.part files are removed; the .gguf model stays.
    assertFalse(coach.exists() || planner.exists());
    assertTrue(model.exists());
    assertEquals("idle", status("SmartFitPremium").getString("phase"));
  }

  @Test
  public void theWorkerAsksForATicketAndTheRefusalEndsTheLease() throws Exception {
    // With only this lease in place, the worker's ticket request is refused.
    prefs().edit().putString("lease", "eyJ4IjoxfQ.c2ln").commit();
    enqueue();
    // The refusal ends the job as FAILED instead of retrying, and the lease is dropped.
    assertEquals(WorkInfo.State.FAILED, awaitWork(info -> info.getState().isFinished()).getState());
    assertFalse(prefs().contains("lease"));
    JSONObject status = status("SmartFitPremium");
    assertEquals("error", status.getString("phase"));
    assertEquals("subscription_required", status.getString("error"));
    // The worker ran as a foreground service, and its start intent carries the notification id and
    // the download notification channel.
    Intent foreground = shadowOf(app).getNextStartedService();
    assertEquals(8143, foreground.getIntExtra("KEY_NOTIFICATION_ID", 0));
    assertEquals("smartfit-ai-downloads", ((Notification) foreground.getParcelableExtra("KEY_NOTIFICATION")).getChannelId());
  }

  @Test
  public void theWorkerRetriesWhenTheApiIsUnreachable() throws Exception {
    // Stopping the API makes the worker's requests fail as unreachable; the finally block restarts
    // it so later tests still have it.
    Host.stopPremiumApi();
    try {
      enqueue();
      // Waits until at least one run has finished; the job is then expected to be queued again for
      // a retry, not failed.
      WorkInfo info = awaitWork(work -> work.getRunAttemptCount() > 0 && work.getState() != WorkInfo.State.RUNNING);
      assertEquals(WorkInfo.State.ENQUEUED, info.getState());
      assertEquals("retrying", prefs().getString("phase", ""));
      assertEquals("download_interrupted", prefs().getString("error", ""));
    } finally {
      Host.startPremiumApi();
    }
  }
}
