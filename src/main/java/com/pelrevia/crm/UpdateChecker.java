/*
 * Reads a small JSON update manifest from the fixed update URL and turns it into an Info,
 * rejecting anything without a positive versionCode or an https link. fetch is the only network
 * step, and isNewer compares its result with the running build. store and cached keep the last
 * find in the caller's SharedPreferences under updCode, updName and updUrl. cached applies the
 * same validity checks as fetch but not the version compare, so callers pass its result through
 * isNewer too.
 */
package com.pelrevia.crm;

import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Self-hosted APK update channel. Fetches the update manifest and judges it against the running
 * build: versionCode is monotonic, so "newer" is a numeric compare, and the version name only
 * labels the update. The manifest and the APK link must be https.
 */
final class UpdateChecker {
  /** One manifest read: tiny JSON, short timeouts. */
  private static final int TIMEOUT_MS = 8000;

  private UpdateChecker() {}

  /**
   * Immutable result of fetch or cached; notes is empty when it comes from cached because store
   * does not persist it.
   */
  static final class Info {
    final int versionCode;
    final String versionName;
    final String url;
    final String notes;

    Info(int versionCode, String versionName, String url, String notes) {
      this.versionCode = versionCode;
      this.versionName = versionName;
      this.url = url;
      this.notes = notes;
    }
  }

  /**
   * Blocking manifest fetch on the caller's thread. Null on any failure (offline, non-2xx,
   * oversized, malformed, non-https url, missing or non-positive versionCode).
   */
  static Info fetch() {
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(BuildConfig.UPDATE_URL).openConnection();
      // Applied separately to connecting and to each read.
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setInstanceFollowRedirects(true);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Cache-Control", "no-cache");
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) return null;
      // Bounded read: a broken endpoint must not get to buffer megabytes.
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] chunk = new byte[4096];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(chunk)) > 0; ) {
          buf.write(chunk, 0, n);
          // Checked after each append, so up to one extra chunk beyond 64 KiB is buffered before
          // giving up; a body of exactly 65536 bytes is accepted.
          if (buf.size() > 64 * 1024) return null;
        }
      }
      JSONObject j = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
      String url = j.optString("url", "");
      // optInt yields 0 for a missing or non-numeric field, which the next check rejects.
      int versionCode = j.optInt("versionCode", 0);
      if (versionCode <= 0) return null;
      if (!url.startsWith("https://")) return null;
      return new Info(versionCode, j.optString("versionName", ""), url, j.optString("notes", ""));
    } catch (Exception ignored) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /** Newer than what's running? */
  static boolean isNewer(Info u) {
    // Example: a manifest versionCode of 4 against the running 3 is newer; 3 is not.
    return u != null && u.versionCode > BuildConfig.VERSION_CODE;
  }

  /** Cache a found update. */
  static void store(SharedPreferences p, Info u) {
    p.edit()
        .putInt("updCode", u.versionCode)
        .putString("updName", u.versionName)
        .putString("updUrl", u.url)
        .apply();
  }

  /** The last stored update, or null if none valid is stored. */
  static Info cached(SharedPreferences p) {
    // The fallback values 0 and an empty url fail the checks below, so an empty store reads as
    // null.
    int code = p.getInt("updCode", 0);
    String url = p.getString("updUrl", "");
    if (code <= 0 || !url.startsWith("https://")) return null;
    return new Info(code, p.getString("updName", ""), url, "");
  }
}
