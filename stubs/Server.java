/*
 * Stand-in for the CRM backend and the self-hosted update host, which can't be had here. Serves
 * HTTPS on 127.0.0.1:443 as crm.example and updates.example, with the self-signed stubs/stub.p12
 * (password changeit). Run from the project's root: java stubs/Server.java
 *   POST /alerts {token, title, body, link}: stores a lead alert stamped with the current time.
 *   POST /rpc/device_lead_alerts {p_token, p_since}: that token's alerts created after p_since.
 *   GET /update.json: the manifest last published with PUT /update.json, first stubs/update.json.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
  record Alert(String token, Instant at, String row) {}

  // The server's one dispatcher thread runs every exchange, so these need no locks.
  static final List<Alert> alerts = new ArrayList<>();
  static String manifest;

  public static void main(String[] args) throws Exception {
    manifest = Files.readString(Path.of("stubs/update.json"));
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/stub.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", Server::serve);
    server.start();
  }

  static void serve(HttpExchange x) throws IOException {
    String in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String out = "{}";
    int code = 200;
    try {
      switch (x.getRequestMethod() + " " + x.getRequestURI().getPath()) {
        case "POST /alerts" -> {
          StringJoiner row = new StringJoiner(",", "{", "}");
          for (String key : new String[] {"title", "body", "link"}) {
            String value = field(in, key);
            if (value != null) row.add("\"" + key + "\":\"" + value + "\"");
          }
          alerts.add(new Alert(field(in, "token"), Instant.now(), row.toString()));
        }
        case "POST /rpc/device_lead_alerts" -> {
          String token = field(in, "p_token");
          if (token == null || token.isEmpty()) throw new IllegalArgumentException("p_token");
          Instant since = Instant.parse(field(in, "p_since"));
          StringJoiner rows = new StringJoiner(",", "[", "]");
          for (Alert a : alerts) if (token.equals(a.token) && a.at.isAfter(since)) rows.add(a.row);
          out = rows.toString();
        }
        case "GET /update.json" -> out = manifest;
        case "PUT /update.json" -> manifest = in;
        default -> {
          code = 404;
          out = "{\"error\":\"not found\"}";
        }
      }
    } catch (RuntimeException e) {
      code = 400;
      out = "{\"error\":\"bad request\"}";
    }
    byte[] body = out.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(code, body.length);
    x.getResponseBody().write(body);
    x.close();
  }

  /** A string member of a JSON object, as written (escapes kept), or null when it has none. */
  static String field(String json, String key) {
    Matcher m =
        Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }
}
