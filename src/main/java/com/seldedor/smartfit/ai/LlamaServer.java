/*
 * Runs a native inference server as a child process and talks to it with hand-built HTTP/1.1
 * requests over a filesystem Unix domain socket. ensure either launches the process for a model or
 * reuses it, then polls /health until the server is ready. Every request method opens a fresh
 * connection, reads the whole reply until the server closes it, and parses the status and body.
 * The lock guards process and modelPath, while the volatile active field lets another thread abort
 * an in-flight chat or completion.
 */
package com.seldedor.smartfit.ai;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LlamaServer {
	private static final class Response {
		String body;
		int status;
	}

	private final Object lock = new Object();
	private final File lib;
	private final File log;
	private final File socket;
	private Process process;
	/**
	 * Connection of the chat or completion call in progress, or null; volatile because
	 * cancelActive reads it from another thread.
	 */
	private volatile LocalSocket active;
	/**
	 * Absolute path of the loaded model; stopLocked resets it to empty so the next ensure always
	 * relaunches.
	 */
	private String modelPath = "";

	/**
	 * nativeLibrary is the directory holding the server binary; the socket lives in runtime, and
	 * process output goes to server.log in runs.
	 */
	LlamaServer(String nativeLibrary, File runtime, File runs) {
		lib = new File(nativeLibrary);
		socket = new File(runtime, "llm.sock");
		log = new File(runs, "server.log");
	}

	/**
	 * Asks the server to render messages into a prompt string with thinking disabled; any non-200
	 * status becomes an IOException.
	 */
	String applyTemplate(JSONArray messages) throws IOException, JSONException {
		Response response = request("POST", "/apply-template",
			new JSONObject().put("messages", messages)
				.put("chat_template_kwargs", new JSONObject()
					.put("enable_thinking", false))
				.toString(), 5_000, false);
		if (response.status != 200)
			throw new IOException("Chat template unavailable");
		return new JSONObject(response.body).getString("prompt");
	}

	/**
	 * True only on Android 9 (API 28) or later, and only when the server binary exists in the
	 * library directory.
	 */
	boolean available() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
			new File(lib, "libtranslation_server.so").isFile();
	}

	/**
	 * Shuts down both directions and closes the active socket so a read blocked in request stops
	 * waiting; errors are ignored because the socket may already be closed.
	 */
	void cancelActive() {
		LocalSocket current = active;
		if (current != null) {
			try { current.shutdownInput(); } catch (IOException ignored) {}
			try { current.shutdownOutput(); } catch (IOException ignored) {}
			try { current.close(); } catch (IOException ignored) {}
		}
	}

	JSONObject chat(JSONObject payload, int timeoutMilliseconds)
		throws IOException, JSONException {
		Response response = request("POST", "/v1/chat/completions",
			payload.toString(), timeoutMilliseconds, true);
		if (response.status != 200)
			throw new IOException("Inference rejected " + response.status);
		return new JSONObject(response.body);
	}

	JSONObject complete(String prompt) throws IOException, JSONException {
		Response response = request("POST", "/completion",
			new JSONObject().put("prompt", prompt).put("n_predict", 128)
				.put("temperature", 0).put("seed", 0).put("repeat_penalty", 1)
				.put("cache_prompt", false).put("stream", false).toString(),
			180_000, true);
		if (response.status != 200)
			throw new IOException("Translation server error " + response.status);
		return new JSONObject(response.body);
	}

	/**
	 * Returns only once a live server for model answers /health. Throws IOException on an
	 * unsupported device, on early process exit, or after 120 s, and throws InterruptedException
	 * once cancelled is set.
	 */
	void ensure(File model, AtomicBoolean cancelled)
		throws IOException, InterruptedException {
		if (!available())
			throw new IOException("ARM64 Android 9 or newer runtime required");
		synchronized (lock) {
			if (process == null || !process.isAlive() ||
				!model.getAbsolutePath().equals(modelPath)) {
				stopLocked();
				// A socket file left by an earlier run must be removed before the new server binds
				// the same path.
				if (socket.exists() && !socket.delete())
					throw new IOException("Cannot remove old translation socket");
				List<String> command = new ArrayList<>(Arrays.asList(
					new File(lib, "libtranslation_server.so").getAbsolutePath(),
					"--model", model.getAbsolutePath(),
					"--host", socket.getAbsolutePath(),
					"--offline",
					"--ctx-size", "4096",
					"--batch-size", "128",
					"--ubatch-size", "128",
					"--threads", "4",
					"--device", "none",
					"--gpu-layers", "0",
					"--fit", "off",
					"--no-warmup",
					"--parallel", "1",
					"--cache-ram", "0",
					"--no-webui"));
				ProcessBuilder builder = new ProcessBuilder(command).directory(lib);
				// Drops inherited variables with the LLAMA_ARG_ prefix and the two hub token
				// variables, so none of them reach the child process.
				builder.environment().keySet().removeIf(name ->
					name.startsWith("LLAMA_ARG_") || name.equals("HF_TOKEN") ||
						name.equals("HUGGING_FACE_HUB_TOKEN"));
				builder.environment().put("LD_LIBRARY_PATH", lib.getAbsolutePath());
				builder.environment().put("GGML_BACKEND_DL_PATH", lib.getAbsolutePath());
				builder.redirectErrorStream(true);
				builder.redirectOutput(log);
				process = builder.start();
				process.getOutputStream().close();
				modelPath = model.getAbsolutePath();
			}
		}
		// Polls every 50 ms for up to 120 s; for example, a model that is ready after 3 s costs
		// about 60 health checks.
		long deadline = SystemClock.elapsedRealtime() + 120_000;
		while (!cancelled.get()) {
			Process current;
			// Re-read under the lock, because stop on another thread may have cleared the process.
			synchronized (lock) { current = process; }
			if (current == null || !current.isAlive())
				throw new IOException("Translation server stopped while loading; see runs/server.log");
			if (healthy())
				return;
			if (SystemClock.elapsedRealtime() > deadline) {
				// Kills the half-started server so that a later ensure starts fresh.
				stop();
				throw new IOException("Translation server did not become ready");
			}
			Thread.sleep(50);
		}
		throw new InterruptedException("Stopped");
	}

	void prewarm(File model) {
		Thread thread = new Thread(() -> {
			try { ensure(model, new AtomicBoolean(false)); }
			catch (Exception cause) {
				Log.w("SmartTranslator", "Translation prewarm failed", cause);
			}
		}, "translation-prewarm");
		thread.setDaemon(true);
		thread.start();
	}

	void stop() {
		synchronized (lock) { stopLocked(); }
	}

	int tokenCount(String body) throws IOException, JSONException {
		Response response = request("POST", "/tokenize",
			new JSONObject().put("content", body).toString(), 5_000, false);
		if (response.status != 200)
			throw new IOException("Tokenizer unavailable");
		return new JSONObject(response.body).getJSONArray("tokens").length();
	}

	/**
	 * The socket file must exist and GET /health must answer 200 within 2 s; connection errors
	 * count as not ready.
	 */
	private boolean healthy() {
		if (!socket.exists()) return false;
		try { return request("GET", "/health", null, 2_000, false).status == 200; }
		catch (IOException ignored) { return false; }
	}

	// Sends a single HTTP/1.1 request over the server's Unix domain socket.
	private Response request(String method, String path, String body, int timeout,
		boolean keepActive) throws IOException {
		// Opens a new connection per call. The Connection: close header makes the server end the
		// stream, which is how the read loop finds the end of the reply.
		LocalSocket client = new LocalSocket();
		try {
			client.connect(new LocalSocketAddress(socket.getAbsolutePath(),
				LocalSocketAddress.Namespace.FILESYSTEM));
			client.setSoTimeout(timeout);
			// Only chat and complete pass keepActive, so only they can be aborted by cancelActive;
			// the finally block clears the field again.
			if (keepActive) active = client;
			// A null body sends Content-Length 0 and no Content-Type, as for GET /health.
			byte[] content = body == null ? new byte[0] :
				body.getBytes(StandardCharsets.UTF_8);
			String request = method + " " + path + " HTTP/1.1\r\n" +
				"Host: localhost\r\nConnection: close\r\n" +
				(body == null ? "" : "Content-Type: application/json\r\n") +
				"Content-Length: " + content.length + "\r\n\r\n";
			OutputStream output = client.getOutputStream();
			output.write(request.getBytes(StandardCharsets.US_ASCII));
			output.write(content);
			output.flush();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			InputStream input = client.getInputStream();
			for (byte[] part = new byte[8192]; ; ) {
				int size = input.read(part);
				if (size == -1) break;
				// Caps the buffered reply at 1 MiB (1,048,576 bytes); a read that would exceed the
				// cap aborts the call.
				if (response.size() + size > 1_048_576)
					throw new IOException("Response too large");
				response.write(part, 0, size);
			}
			return parse(response.toByteArray());
		} finally {
			if (keepActive) active = null;
			try { client.close(); } catch (IOException ignored) {}
		}
	}

	/**
	 * Splits the reply at the first blank line. For example, a first line "HTTP/1.1 200 OK" gives
	 * status 200, and everything after the CRLFCRLF is the body, de-chunked if a Transfer-Encoding
	 * header mentions chunked.
	 */
	private static Response parse(byte[] data) throws IOException {
		int split = -1;
		for (int index = 0; index + 3 < data.length; ++index)
			if (data[index] == '\r' && data[index + 1] == '\n' &&
				data[index + 2] == '\r' && data[index + 3] == '\n') {
				split = index;
				break;
			}
		if (split < 0) throw new IOException("Incomplete translation server response");
		String header = new String(data, 0, split, StandardCharsets.US_ASCII);
		String[] lines = header.split("\r\n");
		String[] status = lines[0].split(" ");
		if (status.length < 2)
			throw new IOException("Invalid translation server response");
		boolean chunked = false;
		for (String line : lines)
			if (line.toLowerCase(Locale.ROOT).startsWith("transfer-encoding:") &&
				line.toLowerCase(Locale.ROOT).contains("chunked"))
				chunked = true;
		byte[] encoded =
			Arrays.copyOfRange(data, split + 4, data.length);
		byte[] body = chunked ? dechunk(encoded) : encoded;
		Response response = new Response();
		response.status = Integer.parseInt(status[1].trim());
		response.body = new String(body, StandardCharsets.UTF_8);
		return response;
	}

	// Decodes a body sent with chunked transfer encoding.
	private static byte[] dechunk(byte[] data) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int offset = 0;
		// Reads hex size lines. For example, "5\r\nhello\r\n0\r\n\r\n" copies "hello", skips its
		// trailing CRLF, then returns at the zero-size chunk.
		while (offset < data.length) {
			int end = offset;
			while (end + 1 < data.length &&
				!(data[end] == '\r' && data[end + 1] == '\n'))
				++end;
			if (end + 1 >= data.length)
				throw new IOException("Invalid chunked response");
			String sizeText = new String(data, offset, end - offset,
				StandardCharsets.US_ASCII).split(";")[0].trim();
			int size = Integer.parseInt(sizeText, 16);
			offset = end + 2;
			if (size == 0) return output.toByteArray();
			if (offset + size > data.length)
				throw new IOException("Truncated chunked response");
			output.write(data, offset, size);
			offset += size + 2;
		}
		return output.toByteArray();
	}

	/**
	 * The caller must hold lock. Aborts any active request, force-kills the process and waits for
	 * it to exit, restoring the interrupt flag if interrupted, then clears modelPath and the
	 * socket file.
	 */
	private void stopLocked() {
		cancelActive();
		if (process != null) {
			process.destroyForcibly();
			try { process.waitFor(); }
			catch (InterruptedException cause) {
				Thread.currentThread().interrupt();
			}
			process = null;
		}
		modelPath = "";
		socket.delete();
	}
}
