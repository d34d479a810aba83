/*
 * The app's one preference store, and the anonymous RPC to the CRM backend: rpcAnon posts a JSON
 * body to /rpc/ without a session token and returns the answer's text; a non-2xx answer throws.
 */
package com.pelrevia.crm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Backend access shared by the app's parts. */
final class Api {
  /** One small RPC: short timeouts, as the update check has. */
  private static final int TIMEOUT_MS = 8000;

  private Api() {}

  /** Holds the tokens, the leadAlertAt cursor and the update cache. */
  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("crm", Context.MODE_PRIVATE);
  }

  /** Blocking POST of {@code body} to /rpc/{@code fn} on the caller's thread. */
  static String rpcAnon(Context ctx, String fn, JSONObject body) throws IOException {
    HttpURLConnection conn =
        (HttpURLConnection)
            new URL("https://" + BuildConfig.CRM_WEB_HOST + "/rpc/" + fn).openConnection();
    try {
      conn.setConnectTimeout(TIMEOUT_MS);
      conn.setReadTimeout(TIMEOUT_MS);
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      int code = conn.getResponseCode();
      if (code < 200 || code >= 300) throw new IOException("rpc " + fn + ": HTTP " + code);
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      try (InputStream in = conn.getInputStream()) {
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
      }
      return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      conn.disconnect();
    }
  }
}
