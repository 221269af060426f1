/*
 * Exposes on-device model management and inference to React Native as the SmartFitAi module. It
 * imports or unpacks pinned model files, checks their exact size and SHA-256, stores one manifest
 * per role in shared preferences, and drives a LlamaServer to load a model and answer chat
 * requests. Long tasks run one at a time on a single-thread worker. The fields job, state, loaded,
 * epoch and cancelled coordinate that work: job admits one operation under jobLock, and bumping
 * epoch or setting cancelled makes running work fail at its next check. A role must be installed
 * before loadModel, and loaded before generate.
 */
package com.seldedor.smartfit.ai;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SmartFitAiModule extends ReactContextBaseJavaModule implements LifecycleEventListener, ComponentCallbacks2 {
    /**
     * Pinned catalogue keyed by model id, giving the role each id may fill, its expected lowercase
     * hex SHA-256 and its exact byte size. Imports and bundled installs are rejected unless all
     * three agree.
     */
    private static final Map<String, String> MODEL_ROLES = new HashMap<>();
    static final Map<String, String> MODEL_HASHES = new HashMap<>();
    static final Map<String, Long> MODEL_BYTES = new HashMap<>();

    /**
     * Directory holding the installed model files and the temporary role.installing copies.
     */
    private final File root;
    /**
     * Holds one JSON manifest string per role, planner or coach, which model() and modelFile()
     * read back.
     */
    private final SharedPreferences prefs;
    private final LlamaServer server;
    /**
     * Runs install, load, generate, unload and remove tasks one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService thermalMonitor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Polled by check() and the install copy loop, and handed to server.ensure. Each newly
     * admitted job clears it under jobLock.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Guards the check-and-set of job, so two callers cannot both claim an empty job.
     */
    private final Object jobLock = new Object();
    /**
     * Holds idle, loading, installing, generating or ready. getStatus reports it, and loadModel
     * and the thermal monitor consult it.
     */
    private volatile String state = "idle";
    /**
     * Role whose model the server is running, or empty when none is loaded.
     */
    private volatile String loaded = "";
    /**
     * Name of the active operation: install, load, or a caller-chosen generate id. An empty string
     * means no operation is running.
     */
    private volatile String job = "";
    /**
     * Load and generate capture this counter when admitted. Every stop path increments it, so
     * check() fails for any work started earlier.
     */
    private volatile long epoch = 0;
    /**
     * Bytes copied so far by the current install, reported by getStatus as progress.
     */
    private volatile long installBytes = 0;
    /**
     * Pending import promise, held from the picker launch until onActivityResult settles it. While
     * set, it also blocks imports, bundled installs and loads.
     */
    private Promise picker;
    /**
     * Import arguments saved with picker, because onActivityResult receives only the picked Uri.
     */
    private String importRole;
    private String importId;
    private String importHash;

    static {
        // Two ids map to coach, so either may fill that role; planner has a single allowed id.
        MODEL_ROLES.put("Qwen/Qwen3.5-4B", "planner");
        MODEL_ROLES.put("Qwen/Qwen3.5-2B", "coach");
        MODEL_ROLES.put("LiquidAI/LFM2.5-1.2B-Instruct", "coach");
        MODEL_HASHES.put("Qwen/Qwen3.5-4B", "00fe7986ff5f6b463e62455821146049db6f9313603938a70800d1fb69ef11a4");
        MODEL_HASHES.put("Qwen/Qwen3.5-2B", "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223");
        MODEL_HASHES.put("LiquidAI/LFM2.5-1.2B-Instruct", "b1b3de114215d9507409a662a501a631095a479a419584e8a2ded6304b19b4f5");
        MODEL_BYTES.put("Qwen/Qwen3.5-4B", 2740937888L);
        MODEL_BYTES.put("Qwen/Qwen3.5-2B", 1280835840L);
        MODEL_BYTES.put("LiquidAI/LFM2.5-1.2B-Instruct", 730895168L);
    }

    SmartFitAiModule(ReactApplicationContext context) {
        super(context);
        root = new File(context.getFilesDir(), "smartfit-models");
        root.mkdirs();
        // Drop partial files left behind by an interrupted install.
        for (String role : Arrays.asList("planner", "coach")) {
            new File(root, role + ".installing").delete();
        }
        File cache = new File(context.getCacheDir(), "smartfit-ai");
        cache.mkdirs();
        // The server is given the native library directory plus the app files directory and a
        // cache directory.
        server = new LlamaServer(context.getApplicationInfo().nativeLibraryDir, context.getFilesDir(), cache);
        prefs = context.getSharedPreferences("smartfit-ai-models", Context.MODE_PRIVATE);
        // These registrations let pause, destroy and memory-pressure callbacks unload the model.
        context.addLifecycleEventListener(this);
        context.registerComponentCallbacks(this);
        // Stop the model whenever the device gets too hot.
        thermalMonitor.scheduleAtFixedRate(() -> {
            // Runs every 500 ms but acts only while something is loading, generating or loaded.
            // Bumping epoch and setting cancelled makes an in-flight load or generate fail at its
            // next check.
            if ((state.equals("loading") || state.equals("generating") || !loaded.isEmpty()) && hot()) {
                epoch++;
                cancelled.set(true);
                server.stop();
                loaded = "";
                // A loading or generating state is left for the failing worker task to reset in
                // its own catch or finally.
                if (state.equals("ready")) state = "idle";
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
        context.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                // 8142 is the request code importModel passes to startActivityForResult. Results
                // for other requests, or with no pending import, are ignored.
                if (requestCode != 8142 || picker == null) {
                    return;
                }
                // Copies and clears the pending import first, so each exit below settles the
                // promise exactly once and a new import can start.
                Promise promise = picker;
                picker = null;
                String role = importRole;
                String id = importId;
                String hash = importHash;
                if (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null) {
                    promise.reject("cancelled", "Import cancelled");
                    return;
                }
                Uri uri = intent.getData();
                // The job is claimed under jobLock because a load or bundled install may have
                // started while the picker was open.
                synchronized (jobLock) {
                    if (!job.isEmpty()) {
                        promise.reject("busy", "Operation active");
                        return;
                    }
                    job = "install";
                    cancelled.set(false);
                }
                worker.execute(() -> install(uri, role, id, hash, promise));
            }
        });
    }

    @Override
    public String getName() {
        return "SmartFitAi";
    }

    /**
     * Builds a status map for JavaScript. Each role's value is its manifest JSON, or an empty
     * string when there is no manifest or its file is missing.
     */
    @ReactMethod
    public void getStatus(Promise promise) {
        try {
            WritableMap result = Arguments.createMap();
            result.putBoolean("available", server.available());
            result.putBoolean("bundledModels", PremiumAccess.bundled(getReactApplicationContext()));
            result.putString("state", state);
            result.putString("loadedRole", loaded);
            result.putString("jobId", job);
            result.putBoolean("thermalLimited", hot());
            // WritableMap has no long setter, so the byte count is sent as a double.
            result.putDouble("installBytes", installBytes);
            for (String role : Arrays.asList("planner", "coach")) {
                JSONObject model = model(role);
                result.putString(role, model == null || !modelFile(role).isFile() ? "" : model.toString());
            }
            promise.resolve(result);
        } catch (Exception error) {
            promise.reject("status_failed", error);
        }
    }

    /**
     * Starts a user-picked import; the file itself is read later in onActivityResult. The hash is
     * compared case-insensitively but stored lowercased, because installStream compares it against
     * a lowercase hex digest.
     */
    @ReactMethod
    public void importModel(String role, String modelId, String sha256, Promise promise) {
        try {
            PremiumAccess.require(getReactApplicationContext());
        } catch (Exception error) {
            promise.reject("subscription_required", error);
            return;
        }
        // For an unknown modelId both lookups return null, so equals and equalsIgnoreCase return
        // false and the request is rejected as invalid_manifest.
        if (!role.equals(MODEL_ROLES.get(modelId)) || !sha256.equalsIgnoreCase(MODEL_HASHES.get(modelId))) {
            promise.reject("invalid_manifest", "Choose pinned model artifact");
            return;
        }
        if (picker != null || !job.isEmpty()) {
            promise.reject("busy", "Another operation is active");
            return;
        }
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("no_activity", "Open app to import");
            return;
        }
        picker = promise;
        importRole = role;
        importId = modelId;
        importHash = sha256.toLowerCase(Locale.ROOT);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Any MIME type is accepted, since the content is validated by magic, size and hash during
        // install.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, 8142);
        } catch (Exception error) {
            // Clearing picker when the launch fails keeps later operations from being refused as
            // busy.
            picker = null;
            promise.reject("picker_failed", error);
        }
    }

    /**
     * Installs the models shipped as assets. Resolves false when the asset manifest is absent, and
     * true once both roles are installed or already present. Rejects on any validation or copy
     * failure.
     */
    @ReactMethod
    public void provisionBundledModels(Promise promise) {
        JSONArray models;
        try {
            try (InputStream input = getReactApplicationContext().getAssets().open("bundled-models/manifest.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int read; (read = input.read(chunk)) != -1;) {
                    bytes.write(chunk, 0, read);
                    // The manifest is read with a 64 KiB cap before parsing, so an oversized asset
                    // fails as manifest_too_large.
                    if (bytes.size() > 64 * 1024) throw new IOException("manifest_too_large");
                }
                models = new JSONObject(bytes.toString("UTF-8")).getJSONArray("models");
                // Exactly two entries are required; each entry is validated on the worker.
                if (models.length() != 2) throw new IOException("manifest_invalid");
            }
        } catch (FileNotFoundException ignored) {
            promise.resolve(false);
            return;
        } catch (Exception error) {
            promise.reject("bundled_setup_failed", error);
            return;
        }
        synchronized (jobLock) {
            if (!job.isEmpty() || picker != null) {
                promise.reject("busy", "Operation active");
                return;
            }
            job = "install";
            cancelled.set(false);
        }
        worker.execute(() -> {
            try {
                for (int modelIndex = 0; modelIndex < models.length(); modelIndex++) {
                    JSONObject item = models.getJSONObject(modelIndex);
                    String role = item.getString("role");
                    String modelId = item.getString("modelId");
                    String sha256 = item.getString("sha256");
                    // Each entry must match the pinned catalogue exactly, and here the hash
                    // comparison is case-sensitive. An unknown modelId fails the role comparison
                    // first, so the byte lookup is never reached with a null.
                    if (!role.equals(MODEL_ROLES.get(modelId)) || !sha256.equals(MODEL_HASHES.get(modelId)) || item.getLong("bytes") != MODEL_BYTES.get(modelId)) {
                        throw new IOException("manifest_invalid");
                    }
                    JSONObject installed = model(role);
                    // A role whose file exists with the recorded byte count is skipped, so
                    // repeated calls install only what is missing. The hash is not re-read here;
                    // loadModel verifies it.
                    if (installed != null && modelFile(role).isFile() && modelFile(role).length() == installed.optLong("bytes")) continue;
                    JSONArray partArray = item.getJSONArray("parts");
                    // Allows 1 to 64 asset names of the form bundled-models/planner-NNN.bin or
                    // bundled-models/coach-NNN.bin.
                    if (partArray.length() < 1 || partArray.length() > 64) throw new IOException("parts_invalid");
                    List<String> parts = new ArrayList<>();
                    for (int partIndex = 0; partIndex < partArray.length(); partIndex++) {
                        String part = partArray.getString(partIndex);
                        if (!part.matches("bundled-models/(planner|coach)-[0-9]{3}\\.bin")) throw new IOException("parts_invalid");
                        parts.add(part);
                    }
                    // Parts are concatenated in the listed order into one stream, so that order
                    // decides the resulting bytes and hash.
                    InputSource source = () -> bundledStream(parts);
                    final Exception[] failure = new Exception[1];
                    // installStream reports through a Promise, so this local PromiseImpl records a
                    // rejection in failure and the loop rethrows it. The original cause is
                    // replaced by bundled_model_install_failed.
                    Promise done = new PromiseImpl(args -> {}, args -> failure[0] = new IOException("bundled_model_install_failed"));
                    synchronized (jobLock) {
                        job = "install";
                    }
                    // ownsJob false stops installStream from resetting job and state between
                    // models; the finally below resets them once.
                    installStream(source, role, modelId, sha256, done, false);
                    if (failure[0] != null) throw failure[0];
                    synchronized (jobLock) {
                        job = "install";
                    }
                }
                promise.resolve(true);
            } catch (Exception error) {
                promise.reject("bundled_setup_failed", error);
            } finally {
                // Runs on success and failure alike, freeing the module for the next operation.
                state = "idle";
                synchronized (jobLock) {
                    job = "";
                }
            }
        });
    }

    /**
     * Deferred opener, so installStream opens the source inside its own try-with-resources and an
     * unavailable file ends as an import failure.
     */
    private interface InputSource { InputStream open() throws FileNotFoundException; }

    /**
     * Acts only when requestedJob names the active job, and always resolves true. The running task
     * fails at its next check of cancelled or epoch, and that task's finally clears job.
     */
    @ReactMethod
    public void cancel(String requestedJob, Promise promise) {
        if (job.equals(requestedJob)) {
            epoch++;
            cancelled.set(true);
            server.stop();
            loaded = "";
        }
        promise.resolve(true);
    }

    /**
     * Cancels immediately on the calling thread, then queues the full stop behind any running
     * worker task. The promise therefore resolves only after earlier queued tasks finish, and
     * cancelled and state are reset there.
     */
    @ReactMethod
    public void unload(Promise promise) {
        epoch++;
        cancelled.set(true);
        server.cancelActive();
        worker.execute(() -> {
            server.stop();
            loaded = "";
            cancelled.set(false);
            state = "idle";
            promise.resolve(true);
        });
    }

    /**
     * Deletes the role's file and manifest on the worker after stopping the server. Running there
     * orders it after queued tasks, and the job check refuses it while another operation is
     * active.
     */
    @ReactMethod
    public void removeModel(String role, Promise promise) {
        if (!Arrays.asList("planner", "coach").contains(role)) {
            promise.reject("invalid_role", "Unknown role");
            return;
        }
        worker.execute(() -> {
            try {
                if (!job.isEmpty()) throw new IOException("busy");
                server.stop();
                loaded = "";
                if (modelFile(role).exists() && !modelFile(role).delete()) {
                    throw new IOException("delete_failed");
                }
                // commit reports whether the write succeeded, so a failed removal is rejected
                // rather than ignored.
                if (!prefs.edit().remove(role).commit()) throw new IOException("manifest_save_failed");
                promise.resolve(true);
            } catch (Exception error) {
                promise.reject("remove_failed", error);
            }
        });
    }

    /**
     * Verifies the role's model and starts it in the server. Resolves with the modelId and the
     * load time in milliseconds.
     */
    @ReactMethod
    public void loadModel(String role, Promise promise) {
        try {
            PremiumAccess.require(getReactApplicationContext());
        } catch (Exception error) {
            promise.reject("subscription_required", error);
            return;
        }
        if (!Arrays.asList("planner", "coach").contains(role)) {
            promise.reject("invalid_role", "Unknown role");
            return;
        }
        long requestedEpoch;
        synchronized (jobLock) {
            // Also refuses while the picker is open or an install is running, since an install
            // replaces the model file.
            if (!job.isEmpty() || picker != null || state.equals("installing")) {
                promise.reject("busy", "Operation active");
                return;
            }
            job = "load";
            cancelled.set(false);
            // The epoch is captured together with the claim, so any stop after this point makes
            // check() fail.
            requestedEpoch = epoch;
        }
        worker.execute(() -> {
            state = "loading";
            long started = SystemClock.elapsedRealtime();
            try {
                check(requestedEpoch);
                JSONObject model = model(role);
                File file = modelFile(role);
                // The file must exist and have the manifest's byte count before the costlier hash
                // pass.
                if (model == null || !file.isFile() || file.length() != model.getLong("bytes")) throw new IOException("model_not_installed");
                // Re-verify the file hash unless this role is already running.
                if (!loaded.equals(role)) {
                    // The current model is stopped before hashing, so a failed verification never
                    // leaves another role reported as loaded.
                    server.stop();
                    loaded = "";
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(file)) {
                        byte[] buffer = new byte[1024 * 1024];
                        for (int read; (read = input.read(buffer)) != -1;) {
                            // Checking once per 1 MiB chunk lets a cancel, pause or heat event
                            // abort a multi-gigabyte hash quickly.
                            check(requestedEpoch);
                            digest.update(buffer, 0, read);
                        }
                    }
                    StringBuilder observed = new StringBuilder();
                    for (byte current : digest.digest()) {
                        // Two lowercase hex digits per byte (0x0a gives "0a"), matching the
                        // lowercase hash stored in the manifest.
                        observed.append(String.format(Locale.ROOT, "%02x", current & 0xff));
                    }
                    if (!observed.toString().equals(model.getString("sha256"))) {
                        throw new IOException("checksum_mismatch");
                    }
                }
                // Access is checked again because the hash pass can take a long time.
                PremiumAccess.require(getReactApplicationContext());
                server.ensure(file, cancelled);
                // A cancel that arrived during startup is caught here, so loaded is set only when
                // the load is still current.
                check(requestedEpoch);
                loaded = role;
                state = "ready";
                WritableMap result = Arguments.createMap();
                result.putString("modelId", model.getString("modelId"));
                result.putDouble("loadMs", SystemClock.elapsedRealtime() - started);
                promise.resolve(result);
            } catch (Exception error) {
                // Any failure stops the server, so loaded and state never describe a half-started
                // model.
                server.stop();
                loaded = "";
                state = "idle";
                promise.reject("load_failed", error);
            } finally {
                synchronized (jobLock) {
                    // Clears job only if it still says load.
                    if (job.equals("load")) job = "";
                }
            }
        });
    }

    /**
     * Runs one non-streaming chat completion on the loaded role's model. payload must be JSON with
     * a messages array. Resolves with the content, modelId, latency and input token count.
     */
    @ReactMethod
    public void generate(String requestedJob, String role, String payload, int maxTokens, int timeoutMs, Promise promise) {
        try {
            PremiumAccess.require(getReactApplicationContext());
        } catch (Exception error) {
            promise.reject("subscription_required", error);
            return;
        }
        long requestedEpoch;
        synchronized (jobLock) {
            // Requires the same role to be loaded and no active job, and refuses up front when the
            // device is hot.
            if (!job.isEmpty() || !loaded.equals(role) || hot()) {
                promise.reject("not_ready", "Model unavailable or busy");
                return;
            }
            job = requestedJob;
            cancelled.set(false);
            requestedEpoch = epoch;
        }
        worker.execute(() -> {
            state = "generating";
            long started = SystemClock.elapsedRealtime();
            ScheduledExecutorService cancelTimer = Executors.newSingleThreadScheduledExecutor();
            try {
                // Budget errors are raised inside the try, so they pass through the same catch and
                // finally as inference errors.
                if (maxTokens < 1 || maxTokens > 1200 || timeoutMs < 100 || timeoutMs > 120000 || payload.length() > 65536) {
                    throw new IOException("budget_invalid");
                }
                check(requestedEpoch);
                JSONObject body = new JSONObject(payload);
                String prompt = server.applyTemplate(body.getJSONArray("messages"));
                int input = server.tokenCount(prompt);
                // Prompt tokens, plus the output budget, plus a 64-token margin must fit in 4096.
                // For example, a 2900-token prompt with maxTokens 1200 gives 4164 and is refused.
                if (input + maxTokens + 64 > 4096) throw new IOException("context_budget_exceeded");
                // These fields overwrite any the caller sent: a fixed low temperature, no
                // streaming, no prompt caching, and thinking disabled.
                body.put("max_tokens", maxTokens)
                        .put("stream", false)
                        .put("temperature", 0.2)
                        .put("cache_prompt", false)
                        .put("chat_template_kwargs", new JSONObject().put("enable_thinking", false));
                // Abort the request once the timeout elapses.
                cancelTimer.schedule(() -> {
                    cancelled.set(true);
                    server.stop();
                }, timeoutMs, TimeUnit.MILLISECONDS);
                JSONObject response = server.chat(body, timeoutMs);
                check(requestedEpoch);
                PremiumAccess.require(getReactApplicationContext());
                JSONObject choice = response.getJSONArray("choices").getJSONObject(0);
                // Only a "stop" finish counts; a length cutoff or any other reason is treated as
                // an incomplete response.
                if (!"stop".equals(choice.optString("finish_reason"))) {
                    throw new IOException("incomplete_response");
                }
                String content = choice.getJSONObject("message").getString("content");
                WritableMap result = Arguments.createMap();
                result.putString("content", content);
                result.putString("modelId", model(role).getString("modelId"));
                result.putDouble("latencyMs", SystemClock.elapsedRealtime() - started);
                result.putInt("inputTokens", input);
                promise.resolve(result);
            } catch (Exception error) {
                // Any failure unloads the model, so the caller must call loadModel again before
                // the next generate.
                server.stop();
                loaded = "";
                promise.reject("inference_failed", error);
            } finally {
                // shutdownNow drops a pending timeout, so it cannot stop a later request.
                cancelTimer.shutdownNow();
                synchronized (jobLock) {
                    if (job.equals(requestedJob)) job = "";
                }
                // State follows loaded, which the catch has cleared on failure.
                state = loaded.isEmpty() ? "idle" : "ready";
            }
        });
    }

    /**
     * Clears a cancel left over from a pause, but only when no job is active.
     */
    @Override public void onHostResume() {
        if (job.isEmpty()) cancelled.set(false);
    }
    /**
     * Unloads the model and invalidates running work. A ready state falls back to idle; loading or
     * generating is left for the worker task to reset.
     */
    @Override public void onHostPause() { epoch++; cancelled.set(true); server.stop(); loaded = ""; if (state.equals("ready")) state = "idle"; }
    @Override public void onHostDestroy() { epoch++; cancelled.set(true); server.stop(); loaded = ""; if (state.equals("ready")) state = "idle"; }
    @Override public void onConfigurationChanged(Configuration configuration) {}
    /**
     * Low memory is handled the same way as destroy.
     */
    @Override public void onLowMemory() { onHostDestroy(); }
    /**
     * Only trim levels at or above TRIM_MEMORY_RUNNING_LOW unload the model; milder levels are
     * ignored.
     */
    @Override public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) { epoch++; cancelled.set(true); server.stop(); loaded = ""; if (state.equals("ready")) state = "idle"; }
    }

    /**
     * Unloads the model, removes the component callbacks and shuts down both executors when the
     * React context goes away; shutdownNow also interrupts a running task.
     */
    @Override public void invalidate() {
        onHostDestroy();
        getReactApplicationContext().unregisterComponentCallbacks(this);
        thermalMonitor.shutdownNow();
        worker.shutdownNow();
        super.invalidate();
    }

    /**
     * Throws cancelled when cancelled is set or epoch has moved since the task was admitted, then
     * thermal_limit when the device is hot. Callers place it between long steps.
     */
    private void check(long requestedEpoch) throws IOException {
        if (cancelled.get() || requestedEpoch != epoch) throw new IOException("cancelled");
        if (hot()) throw new IOException("thermal_limit");
    }

    /**
     * A thermal status of severe or worse counts as hot. Below Android Q the thermal API is
     * absent, so this returns false.
     */
    private boolean hot() {
        PowerManager power = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null && power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE;
    }

    /**
     * Import path: the picked content Uri is opened through the content resolver, and
     * installStream resets job and state afterward because ownsJob is true.
     */
    private void install(Uri uri, String role, String id, String expectedHash, Promise promise) {
        installStream(() -> getReactApplicationContext().getContentResolver().openInputStream(uri), role, id, expectedHash, promise, true);
    }

    // Reads the bundled asset parts one after another as a single stream.
    private InputStream bundledStream(List<String> parts) {
        return new InputStream() {
            private int index = 0;
            private InputStream active = null;

            // The single-byte read delegates to the array read and masks the byte to the range 0
            // to 255.
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                int read = read(one, 0, 1);
                return read < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                // A zero-length read returns 0 without opening a part, as the InputStream contract
                // requires.
                if (length == 0) return 0;
                while (true) {
                    if (active == null) {
                        // Returns -1 only after the last part is exhausted. One call never spans
                        // two parts, so reads may come back short at part boundaries.
                        if (index == parts.size()) return -1;
                        active = getReactApplicationContext().getAssets().open(parts.get(index++));
                    }
                    int read = active.read(buffer, offset, length);
                    if (read != -1) return read;
                    active.close();
                    active = null;
                }
            }

            @Override public void close() throws IOException {
                if (active != null) active.close();
            }
        };
    }

    /**
     * Copies the source into role.installing while hashing, checks the exact size and hash, then
     * moves the file into place under a hash-suffixed name. It then saves the manifest and deletes
     * the previous file. ownsJob decides whether the finally resets state and job.
     */
    private void installStream(InputSource source, String role, String id, String expectedHash, Promise promise, boolean ownsJob) {
        File partial = new File(root, role + ".installing");
        state = "installing";
        installBytes = 0;
        try {
            // The caller must already hold the install job.
            if (!job.equals("install")) throw new IOException("busy");
            long limit = MODEL_BYTES.get(id);
            // Needs room for the full model plus 64 MiB. For example, a 730895168-byte model needs
            // 798004032 usable bytes.
            if (root.getUsableSpace() < limit + 64L * 1024L * 1024L) throw new IOException("storage_full");
            server.stop();
            loaded = "";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long copied = 0;
            boolean signed = true;
            try (InputStream input = source.open();
                 FileOutputStream output = new FileOutputStream(partial)) {
                if (input == null) throw new IOException("file_unavailable");
                byte[] buffer = new byte[1024 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The first chunk must start with the GGUF magic.
                    if (signed) {
                        if (read >= 4 && new String(buffer, 0, 4, StandardCharsets.US_ASCII).equals("GGUF")) {
                            signed = false;
                        } else {
                            throw new IOException("gguf_required");
                        }
                    }
                    // Free space is rechecked for every chunk with the same 64 MiB margin, so the
                    // copy stops before the disk fills.
                    if (root.getUsableSpace() < read + 64L * 1024L * 1024L) throw new IOException("storage_full");
                    if (cancelled.get()) throw new IOException("cancelled");
                    copied += read;
                    installBytes = copied;
                    // An 8 GiB cap ends an unbounded source, because the exact size is compared
                    // only after the loop.
                    if (copied > 8L * 1024L * 1024L * 1024L) throw new IOException("model_too_large");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                // sync flushes the data to disk before the rename, so the renamed file is
                // complete.
                output.getFD().sync();
            }
            StringBuilder hash = new StringBuilder();
            for (byte value : digest.digest()) {
                hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            // Both the byte count and the lowercase hex hash must equal the pinned values.
            if (copied != limit || !hash.toString().equals(expectedHash)) {
                throw new IOException("checksum_mismatch");
            }
            if (cancelled.get()) throw new IOException("cancelled");
            File old = modelFile(role);
            // Naming the file by its hash gives a new path when the hash changes. With the same
            // hash the paths coincide and REPLACE_EXISTING overwrites the file.
            File active = new File(root, role + "-" + expectedHash + ".gguf");
            JSONObject manifest = new JSONObject()
                    .put("version", "1.0")
                    .put("modelId", id)
                    .put("role", role)
                    .put("fileName", active.getName())
                    .put("sha256", expectedHash)
                    .put("bytes", copied)
                    .put("format", "gguf")
                    .put("installedAt", System.currentTimeMillis());
            Files.move(partial.toPath(), active.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (!prefs.edit().putString(role, manifest.toString()).commit()) throw new IOException("manifest_save_failed");
            // The previous file is deleted only after the new manifest is committed, and only when
            // it is a different path.
            if (!old.equals(active)) old.delete();
            promise.resolve(manifest.toString());
        } catch (Exception error) {
            promise.reject("import_failed", error);
        } finally {
            // Runs on every exit; after a successful move the partial file no longer exists.
            partial.delete();
            if (ownsJob) {
                state = "idle";
                synchronized (jobLock) {
                    if (job.equals("install")) job = "";
                }
            }
        }
    }

    /**
     * Returns null for a missing or unparsable manifest, which callers treat as not installed.
     */
    private JSONObject model(String role) {
        String manifest = prefs.getString(role, null);
        try {
            return manifest == null ? null : new JSONObject(manifest);
        } catch (JSONException error) {
            return null;
        }
    }

    // Only the plain or the hash-suffixed file name is trusted from the stored manifest.
    private File modelFile(String role) {
        JSONObject manifest = model(role);
        // Without a manifest, or without a fileName entry, the plain role.gguf name is used.
        String name = manifest == null ? role + ".gguf" : manifest.optString("fileName", role + ".gguf");
        // Any other stored name falls back to role.gguf, so the returned file always sits directly
        // inside root.
        if (!name.equals(role + ".gguf") && !name.matches(role + "-[0-9a-f]{64}\\.gguf")) {
            name = role + ".gguf";
        }
        return new File(root, name);
    }
}
