/*
 * Stand-in for the backend's user area (part of the app's backend, see BackendServer): keeps, per
 * device, the username it connects with (POST users/username {deviceId, username}) and when it was
 * last seen (POST users/last-seen {deviceId}); GET users/<deviceId> answers what it holds.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

final class UserArea {
  private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

  UserArea(BackendServer server) {
    server.http().createContext("/users/", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/users/".length());
    try {
      if (exchange.getRequestMethod().equals("GET")) {
        JSONObject device = devices.get(name);
        BackendServer.reply(exchange, device == null ? 404 : 200, device == null ? "{}" : device.toString());
        return;
      }
      JSONObject body = new JSONObject(BackendServer.body(exchange));
      JSONObject device = devices.computeIfAbsent(body.getString("deviceId"), id -> new JSONObject());
      if (name.equals("username")) {
        device.put("username", body.getString("username"));
      } else if (name.equals("last-seen")) {
        device.put("lastSeen", System.currentTimeMillis());
      } else {
        BackendServer.reply(exchange, 404, "{}");
        return;
      }
      BackendServer.reply(exchange, 200, device.toString());
    } catch (JSONException e) {
      BackendServer.reply(exchange, 400, JSONObject.quote(e.getMessage()));
    }
  }
}
