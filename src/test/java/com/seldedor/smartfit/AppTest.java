package com.seldedor.smartfit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import com.facebook.react.ReactApplication;
import com.seldedor.smartfit.host.Host;
import com.seldedor.smartfit.host.ProviderInstallingRunner;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app through the start's own host before each test, and tears it down after. */
@RunWith(ProviderInstallingRunner.class)
public abstract class AppTest {
  protected ActivityController<MainActivity> controller;
  protected Application app;

  @Before
  public void launch() throws Exception {
    app = RuntimeEnvironment.getApplication();
    controller = Host.launch();
  }

  @After
  public void tearDown() throws Exception {
    controller.pause().stop().destroy();
    ((ReactApplication) app).getReactHost().destroy();
    WorkManagerReset.reset();
  }

  protected Activity activity() {
    return controller.get();
  }

  /** A JavaScript call, as the console makes it: "resolve <JSON>" or "reject <code> <message>". */
  protected String call(String module, String method, Object... args) throws Exception {
    return Host.call(activity(), module, method, args);
  }

  /** Waits until SmartFitAi has no job: its promises settle just before the job is released. */
  protected void settle() throws Exception {
    while (!status("SmartFitAi").getString("jobId").isEmpty()) Thread.sleep(5);
  }

  protected JSONObject status(String module) throws Exception {
    return new JSONObject(call(module, "getStatus").substring("resolve ".length()));
  }

  /** Makes this a bundled build: these files join the app's assets (bundled-models/manifest.json and parts). */
  protected void bundle(Map<String, byte[]> assets) throws Exception {
    File apk = File.createTempFile("bundled", ".apk");
    apk.deleteOnExit();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
        zip.putNextEntry(new ZipEntry("assets/" + asset.getKey()));
        zip.write(asset.getValue());
      }
    }
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getAbsolutePath());
  }

  protected void bundle() throws Exception {
    bundle(Map.of("bundled-models/manifest.json", "{\"models\":[]}".getBytes()));
  }

  protected static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value));
    return hex.toString();
  }

  /** Places a model file and its manifest where an install leaves them. */
  protected File placeModel(String role, byte[] data, String sha256) throws Exception {
    File file = new File(app.getFilesDir(), "smartfit-models/" + role + "-" + sha256 + ".gguf");
    Files.write(file.toPath(), data);
    JSONObject manifest = new JSONObject().put("modelId", "Qwen/Qwen3.5-2B").put("role", role)
        .put("fileName", file.getName()).put("sha256", sha256).put("bytes", data.length);
    app.getSharedPreferences("smartfit-ai-models", Context.MODE_PRIVATE).edit().putString(role, manifest.toString()).commit();
    return file;
  }
}
