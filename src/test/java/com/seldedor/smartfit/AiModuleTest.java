/*
 * Tests the SmartFitAi module through the same JavaScript calls the app makes: status reporting,
 * importing a model through the system document picker, installing bundled models from asset
 * parts, and removing, cancelling and unloading. Each test starts from the fresh app that AppTest
 * launches. Premium access is switched on by bundle(), which makes the build a bundled one.
 * Installed models are faked with placeModel, which writes the model file and its stored manifest.
 * Results are compared as "resolve …" or "reject <code> <message>" strings.
 */
package com.seldedor.smartfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import com.seldedor.smartfit.host.Host;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AiModuleTest extends AppTest {
  /**
   * Pinned model id and hex SHA-256 that every import request in this class carries; the
   * invalid-manifest case swaps the hash for "00" to show that a malformed pin is refused before
   * any picker opens.
   */
  private static final String COACH = "Qwen/Qwen3.5-2B";
  private static final String COACH_SHA = "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223";

  @Test
  public void statusTellsTheRuntimeAndTheInstalledModels() throws Exception {
    // A fresh install reports the runtime as available, not bundled, idle, and with no coach
    // installed (an empty string rather than a manifest).
    JSONObject status = status("SmartFitAi");
    assertTrue(status.getBoolean("available"));
    assertFalse(status.getBoolean("bundledModels"));
    assertEquals("idle", status.getString("state"));
    assertEquals("", status.getString("coach"));
    placeModel("coach", "GGUF model".getBytes(), sha256("GGUF model".getBytes()));
    // The coach field holds the stored manifest as a JSON string, so it is parsed a second time to
    // read back the hash that placeModel wrote.
    assertEquals(sha256("GGUF model".getBytes()), new JSONObject(status("SmartFitAi").getString("coach")).getString("sha256"));
    // Raising the shadow power manager's thermal status to severe must show up in the very next
    // status call as thermalLimited.
    shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    assertTrue(status("SmartFitAi").getBoolean("thermalLimited"));
  }

  /**
   * Drives one importModel call through the document picker and returns its final result: null
   * answers the picker with RESULT_CANCELED, and a file answers RESULT_OK with that file's URI. It
   * settles first so that no earlier job is still held when the import starts.
   */
  private String pick(File file) throws Exception {
    settle();
    Host.Call call = Host.invoke(Host.context(activity()), "SmartFitAi", "importModel", List.of("coach", COACH, COACH_SHA));
    // The import is expected to have no result yet, because it is waiting for the picker that the
    // next line picks up.
    assertNull(Host.await(activity(), call, 10_000));
    ShadowActivity.IntentForResult picker = shadowOf(activity()).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    if (file == null) shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    else shadowOf(activity()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // Allows up to 30 s after the picker answers, since the import reads and hashes the whole
    // chosen file.
    return Host.await(activity(), call, 30_000);
  }

  @Test
  public void importNeedsPremiumAPinnedArtifactAndAFileThatMatchesIt() throws Exception {
    // The error code and message are both subscription_required, so the premium check runs before
    // the role or the pin is looked at.
    assertEquals("reject subscription_required subscription_required", call("SmartFitAi", "importModel", "coach", COACH, COACH_SHA));
    bundle();
    // A known model id under the wrong role is rejected as an invalid manifest, which means the
    // pin has to match its role and not just name a known model.
    assertTrue(call("SmartFitAi", "importModel", "planner", COACH, COACH_SHA).startsWith("reject invalid_manifest"));
    assertTrue(call("SmartFitAi", "importModel", "coach", COACH, "00").startsWith("reject invalid_manifest"));
    File file = File.createTempFile("model", ".gguf");
    Files.write(file.toPath(), "not a model".getBytes());
    // Content without the GGUF header is rejected as gguf_required before any hash is computed.
    assertEquals("reject import_failed gguf_required", pick(file));
    Files.write(file.toPath(), "GGUF but small".getBytes());
    // Content that starts with "GGUF" passes the header check and then fails on the hash, which
    // shows the header is checked first.
    assertEquals("reject import_failed checksum_mismatch", pick(file));
    assertEquals("reject cancelled Import cancelled", pick(null));
    // Neither the failed imports nor the cancelled one leave the module in a busy state.
    assertEquals("idle", status("SmartFitAi").getString("state"));
  }

  @Test
  public void bundledProvisioningChecksTheManifestAndInstallsFromParts() throws Exception {
    // With no bundled manifest in the assets, provisioning resolves false instead of rejecting.
    assertEquals("resolve false", call("SmartFitAi", "provisionBundledModels"));
    // The coach entry lists two asset parts, and the planner entry carries a malformed "00" hash
    // with a size of 1. The parts joined give "GGUF part two", which matches neither the pinned
    // hash nor the declared size.
    JSONArray models = new JSONArray()
        .put(new JSONObject().put("role", "coach").put("modelId", COACH).put("sha256", COACH_SHA).put("bytes", 1280835840L)
            .put("parts", new JSONArray().put("bundled-models/coach-000.bin").put("bundled-models/coach-001.bin")))
        .put(new JSONObject().put("role", "planner").put("modelId", "Qwen/Qwen3.5-4B").put("sha256", "00").put("bytes", 1));
    bundle(Map.of("bundled-models/manifest.json", new JSONObject().put("models", models).toString().getBytes(),
        "bundled-models/coach-000.bin", "GGUF".getBytes(), "bundled-models/coach-001.bin", " part two".getBytes()));
    assertEquals("reject bundled_setup_failed bundled_model_install_failed", call("SmartFitAi", "provisionBundledModels"));
    // A failed install removes its coach.installing staging file.
    assertFalse(new File(app.getFilesDir(), "smartfit-models/coach.installing").exists());
    // Only the case of the coach hash changes here, and the manifest check rejects it as
    // manifest_invalid.
    models.getJSONObject(0).put("sha256", COACH_SHA.toUpperCase());
    bundle(Map.of("bundled-models/manifest.json", new JSONObject().put("models", models).toString().getBytes()));
    assertEquals("reject bundled_setup_failed manifest_invalid", call("SmartFitAi", "provisionBundledModels"));
    // An empty jobId confirms that the failed provisioning released its job.
    assertEquals("", status("SmartFitAi").getString("jobId"));
  }

  @Test
  public void removeCancelAndUnload() throws Exception {
    // An unknown role is rejected before any file is touched.
    assertEquals("reject invalid_role Unknown role", call("SmartFitAi", "removeModel", "nobody"));
    File model = placeModel("coach", "GGUF model".getBytes(), sha256("GGUF model".getBytes()));
    assertEquals("resolve true", call("SmartFitAi", "removeModel", "coach"));
    assertFalse(model.exists());
    assertEquals("", status("SmartFitAi").getString("coach"));
    // Cancelling a job id that does not exist and unloading with nothing loaded both resolve true.
    assertEquals("resolve true", call("SmartFitAi", "cancel", "no-such-job"));
    assertEquals("resolve true", call("SmartFitAi", "unload"));
    assertEquals("idle", status("SmartFitAi").getString("state"));
    assertNotNull(Host.context(activity()).getCurrentActivity());
  }
}
