/*
 * Tests the model runtime behind SmartFitAi: loading an installed coach model, generating replies,
 * enforcing budgets, cancelling, timing out, and stopping on unload, pause, memory trim or heat.
 * Each test installs the model with bundle() and placeModel, then load() checks that the module
 * reports ready and that the llm.sock socket file exists. assertUnloaded checks that the role is
 * cleared and the socket is gone. Every failed generation is followed by assertUnloaded and a
 * fresh load(), so inference failures are expected to stop the model.
 */
package com.seldedor.smartfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import com.seldedor.smartfit.host.Host;
import java.io.File;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ModelRunTest extends AppTest {
  /**
   * Starts with "GGUF" so it passes the header check; placeModel is then given either its real
   * hash or a mismatching one.
   */
  private static final byte[] MODEL = "GGUF a small test model".getBytes();

  /**
   * The socket file's existence is used here as the sign that the model server is running.
   */
  private File socket() {
    return new File(app.getFilesDir(), "llm.sock");
  }

  /**
   * Settles first so that the previous job has been released; otherwise the new call could be
   * refused as busy.
   */
  private String generate(String job, String role, String payload, int maxTokens, int timeoutMs) throws Exception {
    settle();
    return call("SmartFitAi", "generate", job, role, payload, maxTokens, timeoutMs);
  }

  private void load() throws Exception {
    settle();
    String loaded = call("SmartFitAi", "loadModel", "coach");
    assertTrue(loaded, loaded.startsWith("resolve "));
    // substring(8) strips "resolve "; the loaded model id comes from the manifest that placeModel
    // stored.
    assertEquals("Qwen/Qwen3.5-2B", new JSONObject(loaded.substring(8)).getString("modelId"));
    JSONObject status = status("SmartFitAi");
    assertEquals("ready", status.getString("state"));
    assertEquals("coach", status.getString("loadedRole"));
    assertTrue(socket().exists());
  }

  private static String payload(String words) throws Exception {
    return new JSONObject().put("messages", new JSONArray()
        .put(new JSONObject().put("role", "system").put("content", "You coach."))
        .put(new JSONObject().put("role", "user").put("content", words))).toString();
  }

  /**
   * Unloading must clear both the reported role and the socket file.
   */
  private void assertUnloaded() throws Exception {
    assertEquals("", status("SmartFitAi").getString("loadedRole"));
    assertFalse(socket().exists());
  }

  @Test
  public void loadNeedsPremiumARoleAndAnInstalledModelThatMatchesItsHash() throws Exception {
    assertEquals("reject subscription_required subscription_required", call("SmartFitAi", "loadModel", "coach"));
    bundle();
    assertEquals("reject invalid_role Unknown role", call("SmartFitAi", "loadModel", "judge"));
    // With premium present but no manifest stored, the role check passes and the load fails as
    // model_not_installed.
    assertEquals("reject load_failed model_not_installed", call("SmartFitAi", "loadModel", "coach"));
    // The file is stored under the hash of "other", so the hash check at load time fails.
    placeModel("coach", MODEL, sha256("other".getBytes()));
    assertEquals("reject load_failed checksum_mismatch", call("SmartFitAi", "loadModel", "coach"));
    assertUnloaded();
  }

  @Test
  public void generateAnswersFromTheServerAndChecksItsBudget() throws Exception {
    bundle();
    placeModel("coach", MODEL, sha256(MODEL));
    load();
    JSONObject reply = new JSONObject(generate("job-1", "coach", payload("plan my week"), 64, 20000)
        .substring("resolve ".length()));
    // The reply is expected to hold the prompt's words in reverse order, e.g. "plan my week" →
    // "week my plan", which is how the test knows the answer came from the server.
    assertEquals("week my plan", reply.getString("content"));
    assertEquals("Qwen/Qwen3.5-2B", reply.getString("modelId"));
    // The count also covers the system message, so it is more than the three user words.
    assertTrue(reply.getInt("inputTokens") > 3);
    assertTrue(generate("job-2", "coach", payload("rest day"), 64, 20000).startsWith("resolve {\"content\":\"day rest\""));
    // Asking for a role that is not loaded is refused as not_ready, and the coach stays loaded.
    assertEquals("reject not_ready Model unavailable or busy", generate("job-3", "planner", payload("x"), 64, 20000));
    // A 1-token budget cannot hold the two-word reply, so the output is cut short and reported as
    // incomplete_response.
    assertEquals("reject inference_failed incomplete_response", generate("job-4", "coach", payload("one two"), 1, 20000));
    assertUnloaded();
    load();
    // A maxTokens of 0 is refused as budget_invalid.
    assertEquals("reject inference_failed budget_invalid", generate("job-5", "coach", payload("x"), 0, 20000));
    assertUnloaded();
    load();
    // 3000 words of prompt plus 1200 output tokens exceed the context, which is refused as
    // context_budget_exceeded.
    assertEquals("reject inference_failed context_budget_exceeded",
        generate("job-6", "coach", payload("w ".repeat(3000)), 1200, 20000));
    assertUnloaded();
  }

  @Test
  public void cancelAndTimeoutStopAGeneration() throws Exception {
    bundle();
    placeModel("coach", MODEL, sha256(MODEL));
    load();
    settle();
    // A 400-word prompt with a 60 s timeout keeps the generation running long enough to be
    // cancelled.
    Host.Call slow = Host.invoke(Host.context(activity()), "SmartFitAi", "generate", List.of("job-7", "coach", payload("w ".repeat(400)), 1000, 60000));
    // The short wait only lets the generation start; its result is ignored.
    Host.await(activity(), slow, 1000);
    assertEquals("generating", status("SmartFitAi").getString("state"));
    assertEquals("resolve true", call("SmartFitAi", "cancel", "job-7"));
    // Cancelling makes the pending call reject as inference_failed and unloads the model.
    assertTrue(Host.await(activity(), slow, 5000).startsWith("reject inference_failed"));
    assertUnloaded();
    load();
    // The same long prompt with a 300 ms timeout fails as inference_failed.
    assertTrue(generate("job-8", "coach", payload("w ".repeat(400)), 1000, 300).startsWith("reject inference_failed"));
    assertUnloaded();
  }

  @Test
  public void unloadPauseTrimAndHeatStopTheServer() throws Exception {
    bundle();
    placeModel("coach", MODEL, sha256(MODEL));
    load();
    assertEquals("resolve true", call("SmartFitAi", "unload"));
    assertEquals("idle", status("SmartFitAi").getString("state"));
    assertUnloaded();
    load();
    // Pausing the activity alone unloads the model; the resume after it is needed before the next
    // load.
    controller.pause();
    assertUnloaded();
    controller.resume();
    load();
    // 20 is the platform's TRIM_MEMORY_UI_HIDDEN level.
    app.onTrimMemory(20);
    assertUnloaded();
    load();
    shadowOf(app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
    // The wait gives the module time to notice the thermal change, which it does not act on
    // immediately.
    Thread.sleep(1200);
    assertUnloaded();
    // While the device stays at severe heat, a new load is refused.
    assertTrue(call("SmartFitAi", "loadModel", "coach").startsWith("reject load_failed"));
  }
}
