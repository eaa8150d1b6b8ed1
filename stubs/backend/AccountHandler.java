/*
 * Stand-in for the backend's account check (part of the app's backend, see BackendServer):
 * GET /check/<username>?deviceId=<id> counts the device among the account's connected devices and
 * answers {username, expiration_date, expiration_days, count_connections, limit_connections}, the
 * days counted from today; 404 for an account that accounts.json does not hold.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountHandler implements HttpHandler {
  private final BackendServer server;
  private JSONObject accounts;

  AccountHandler(BackendServer server) {
    this.server = server;
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    try {
      answer(exchange);
    } catch (JSONException e) {
      BackendServer.reply(exchange, 500, JSONObject.quote(e.getMessage()));
    }
  }

  private void answer(HttpExchange exchange) throws IOException, JSONException {
    if (accounts == null) {
      accounts = new JSONObject(server.read("accounts.json"));
    }
    String username = exchange.getRequestURI().getPath().substring("/check/".length());
    JSONObject account = accounts.optJSONObject(username);
    if (account == null) {
      BackendServer.reply(exchange, 404, "{}");
      return;
    }
    String deviceId = String.valueOf(exchange.getRequestURI().getQuery()).replaceFirst("^deviceId=", "");
    if (!account.getJSONArray("devices").toString().contains(JSONObject.quote(deviceId))) {
      account.getJSONArray("devices").put(deviceId);
    }
    String expiration = account.getString("expiration_date");
    BackendServer.reply(exchange, 200, new JSONObject().put("username", username)
        .put("expiration_date", expiration)
        .put("expiration_days", ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiration)))
        .put("count_connections", account.getJSONArray("devices").length())
        .put("limit_connections", account.getInt("limit_connections")).toString());
  }
}
