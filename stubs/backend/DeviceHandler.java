/*
 * Stand-in for the backend's device area. POST /devices {fingerprint, userId, deviceName} registers
 * the device for the user; POST /devices/token {fingerprint, userId, token} keeps its push token;
 * both answer the device's record, and 400 when a field is missing or empty. GET
 * /devices?fingerprint=F answers the record (404 for a device it does not know). Records live in
 * memory, one per fingerprint.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceHandler implements HttpHandler {
  private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      if (exchange.getRequestMethod().equals("GET")) {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        JSONObject device = devices.get(query.replaceFirst("^fingerprint=", ""));
        BackendServer.reply(exchange, device == null ? 404 : 200, String.valueOf(device));
        return;
      }
      JSONObject body = new JSONObject(BackendServer.body(exchange));
      boolean token = exchange.getRequestURI().getPath().endsWith("/token");
      String[] fields = {"fingerprint", "userId", token ? "token" : "deviceName"};
      for (String field : fields) {
        if (body.optString(field).isEmpty()) {
          BackendServer.reply(exchange, 400, JSONObject.quote(field + " missing"));
          return;
        }
      }
      JSONObject device = devices.computeIfAbsent(body.getString("fingerprint"), f -> new JSONObject());
      synchronized (device) {
        for (String field : fields) device.put(field, body.getString(field));
        BackendServer.reply(exchange, 200, device.toString());
      }
    } catch (JSONException e) {
      BackendServer.reply(exchange, 400, JSONObject.quote(e.getMessage()));
    }
  }
}
