/*
 * Decides whether premium features are unlocked on this install. A bundled model manifest in the
 * assets unlocks them outright. Otherwise a stored lease must pass validate, which checks an RSA
 * SHA-256 signature against the public key in premium-config.json and then the claims: kind,
 * package, this install's random ID, product and time window. save stores a lease only after it
 * validates, and LOCK serialises installation-ID creation and validation, including the stored
 * clock floor.
 */
package com.seldedor.smartfit.ai;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class PremiumAccess {
	private static final Object LOCK = new Object();

	/**
	 * Any failure, including a missing or empty lease, yields false rather than an exception.
	 */
	static boolean active(Context context) {
		if (bundled(context)) return true;
		try {
			validate(context, prefs(context).getString("lease", ""));
			return true;
		} catch (Exception cause) {
			return false;
		}
	}

	/**
	 * Accepts apiUrl only if it is https with a host and no user info, query or fragment. Trailing
	 * slashes are stripped, so a path ending "/v1//" ends "/v1".
	 */
	static String api(Context context)
		throws IOException, URISyntaxException, JSONException {
		String raw = config(context).optString("apiUrl");
		URI uri = new URI(raw);
		if (!"https".equals(uri.getScheme()) || uri.getHost() == null ||
			uri.getUserInfo() != null || uri.getQuery() != null ||
			uri.getFragment() != null)
			throw new IOException("premium_not_configured");
		return raw.replaceAll("/+$", "");
	}

	static boolean bundled(Context context) {
		try {
			try (InputStream ignored = context.getAssets().open(
				"bundled-models/manifest.json")) { }
			return true;
		} catch (IOException cause) {
			return false;
		}
	}

	static void clear(Context context) {
		prefs(context).edit().remove("lease").putBoolean("autoDownload", false).commit();
	}

	/**
	 * Reads the asset whole and throws once more than 32,768 bytes have been read.
	 */
	static JSONObject config(Context context)
		throws IOException, JSONException {
		try (InputStream input = context.getAssets().open("premium-config.json")) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			for (byte[] chunk = new byte[4096]; ; ) {
				int size = input.read(chunk);
				if (size == -1) break;
				output.write(chunk, 0, size);
				if (output.size() > 32_768)
					throw new IOException("configuration_invalid");
			}
			return new JSONObject(output.toString("UTF-8"));
		}
	}

	/**
	 * Lease parts use URL-safe Base64 without padding or line wrapping.
	 */
	private static byte[] decode(String value) {
		return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Creates and commits a random UUID on first use. LOCK keeps two callers from storing
	 * different IDs, and validate re-enters it while already holding it.
	 */
	static String installation(Context context) {
		synchronized (LOCK) {
			SharedPreferences prefs = prefs(context);
			String value = prefs.getString("installation", "");
			if (value.isEmpty()) {
				value = UUID.randomUUID().toString();
				if (!prefs.edit().putString("installation", value).commit())
					throw new IllegalStateException("storage_failed");
			}
			return value;
		}
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("smartfit-premium", Context.MODE_PRIVATE);
	}

	static void require(Context context) throws IOException {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			throw new IOException("android_8_required");
		if (!active(context)) throw new IOException("subscription_required");
	}

	/**
	 * Validates first, so a lease that fails any check is never stored.
	 */
	static void save(Context context, String lease)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException,
		SignatureException, InvalidKeySpecException, JSONException {
		validate(context, lease);
		if (!prefs(context).edit().putString("lease", lease).commit())
			throw new IOException("storage_failed");
	}

	static JSONObject validate(Context context, String lease)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException,
		SignatureException, InvalidKeySpecException, JSONException {
		synchronized (LOCK) {
			// A lease is two Base64url parts, payload and signature, split on a dot; the signature
			// covers the payload's encoded ASCII text.
			String[] parts = lease.split("\\.");
			if (parts.length != 2) throw new IOException("subscription_required");
			byte[] key = Base64.decode(config(context).getString("publicKey"),
				Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(key));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(parts[0].getBytes(StandardCharsets.US_ASCII));
			if (!verifier.verify(decode(parts[1])))
				throw new IOException("subscription_invalid");
			JSONObject value = new JSONObject(new String(
				decode(parts[0]), StandardCharsets.UTF_8));
			SharedPreferences prefs = prefs(context);
			// Keeps a time floor that never moves backwards, advanced by elapsed realtime.
			long wall = System.currentTimeMillis() / 1_000;
			long elapsed = SystemClock.elapsedRealtime() / 1_000;
			// For example, with stored wall 1,200 and elapsed 400, and now wall 1,000 and elapsed
			// 500, the floor is max(1,000, 1,300) = 1,300. After a reboot, elapsed restarts lower,
			// so nothing is added.
			long previousElapsed = prefs.getLong("elapsed", elapsed);
			long floor = Math.max(wall, prefs.getLong("wall", wall) +
				(elapsed >= previousElapsed ? elapsed - previousElapsed : 0));
			if (!prefs.edit().putLong("wall", floor).putLong("elapsed", elapsed).commit())
				throw new IOException("storage_failed");
			long issued = value.getLong("iat");
			long expires = value.getLong("exp");
			// Allows 60 s of skew on the issue time, and requires expiry after the floor, a
			// lifetime of at most 86,460 s (one day plus 60 s), and expiry no later than
			// paidUntil.
			if (!"entitlement".equals(value.getString("kind")) ||
				!context.getPackageName().equals(value.getString("package")) ||
				!installation(context).equals(value.getString("installation")) ||
				value.optString("product").isEmpty() || issued > floor + 60 ||
				expires <= floor || expires - issued > 86_460 ||
				expires > value.getLong("paidUntil"))
				throw new IOException("subscription_required");
			return value;
		}
	}
}
