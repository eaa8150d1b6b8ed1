/*
 * Stand-in for the backend's app data areas: settings, config, categories and CDNs. GET /AREA?app=NAME
 * answers the app's entry of data/AREA.json; GET /AREA/check?app=NAME&version=V compares V (empty for
 * none) with the entry's version and answers {"version": …, "update": true when the entry's is newer}.
 * An app the file does not know gets 404.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

final class AppDataHandler implements HttpHandler {
  static final String[] AREAS = {"settings", "config", "categories", "cdns"};
  private final BackendServer server;
  private final String area;

  AppDataHandler(BackendServer server, String area) {
    this.server = server;
    this.area = area;
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    try {
      JSONObject entry = new JSONObject(server.read(area + ".json")).optJSONObject(String.valueOf(query.get("app")));
      if (entry == null) {
        BackendServer.reply(exchange, 404, "{\"error\":\"unknown app\"}");
      } else if (exchange.getRequestURI().getPath().endsWith("/check")) {
        String version = entry.getString("version");
        boolean update = compareVersions(version, query.getOrDefault("version", "")) > 0;
        BackendServer.reply(exchange, 200, new JSONObject().put("version", version).put("update", update).toString());
      } else {
        BackendServer.reply(exchange, 200, entry.toString());
      }
    } catch (JSONException e) {
      BackendServer.reply(exchange, 500, JSONObject.quote(e.getMessage()));
    }
  }

  /** Dotted versions compared number by number ("1.10" > "1.9"); a missing part counts as 0. */
  static int compareVersions(String a, String b) {
    String[] x = a.isEmpty() ? new String[0] : a.split("\\.");
    String[] y = b.isEmpty() ? new String[0] : b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long p = i < x.length ? Long.parseLong(x[i]) : 0;
      long q = i < y.length ? Long.parseLong(y[i]) : 0;
      if (p != q) return Long.compare(p, q);
    }
    return 0;
  }
}
