/*
 * Client side of the stub server used by the tests. send makes one request with a JSON body and
 * throws on any status other than 200. addAlerts stores lead alerts through POST /alerts, and
 * publish replaces the manifest the server hands out through PUT.
 */
package com.pelrevia.crm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/** Feeds the stub server, stubs/Server.java. */
final class Stub {
  private Stub() {}

  /** Adds alerts 1..n for {@code token}; Notifier's cursor goes out in whole seconds. */
  static void addAlerts(String token, int n) throws Exception {
    for (int i = 1; i <= n; i++) {
      JSONObject alert = new JSONObject().put("token", token).put("title", "Lead " + i);
      // put returns the same object, so title, body and link all travel with the token in one
      // alert.
      send("POST", "https://crm.example/alerts", alert.put("body", "Body " + i).put("link", "/leads/" + i));
    }
    // The pause puts at least a whole second between these alerts' server timestamps and whatever
    // the test does next.
    Thread.sleep(1000);
  }

  /** Publishes {@code manifest}, or the stub's own stubs/update.json when null. */
  static void publish(JSONObject manifest) throws Exception {
    // The file path is resolved against the working directory, so the tests must run from the
    // project root.
    send("PUT", BuildConfig.UPDATE_URL, manifest != null ? manifest
        : new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/update.json")), StandardCharsets.UTF_8)));
  }

  private static void send(String method, String url, JSONObject body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    c.setDoOutput(true);
    try (OutputStream out = c.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    // getResponseCode is the call that sends the request and reads the status.
    if (c.getResponseCode() != 200) throw new IOException(method + " " + url + ": " + c.getResponseCode());
  }
}
