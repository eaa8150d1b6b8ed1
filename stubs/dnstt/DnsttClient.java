/*
 * Stand-in for the DNSTT client module (a DNS-tunnel client that no package serves), which
 * bridge.ProcessHooks finds by reflection. It reads the server from the connect JSON, reports
 * through the callback and tunnels nothing.
 */
package dnstt;

import android.content.Context;
import org.json.JSONException;
import org.json.JSONObject;

public final class DnsttClient {
  public interface Callback {
    void onMessage(String message);

    void onStateChanged(int key);
  }

  private static Callback running;

  public static synchronized void start(Context context, String config, Callback callback)
      throws JSONException {
    if (running != null) {
      throw new IllegalStateException("DNSTT client already running");
    }
    JSONObject server = new JSONObject(config).getJSONObject("config").getJSONObject("server");
    running = callback;
    callback.onMessage("DNSTT client started for " + server.getString("host"));
    callback.onStateChanged(4); // MSG_STATE_STARTING
    callback.onStateChanged(5); // MSG_STATE_CONNECTED
  }

  public static synchronized void stop() {
    if (running != null) {
      running.onMessage("DNSTT client stopped");
    }
    running = null;
  }
}
