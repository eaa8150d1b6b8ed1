/*
 * Builds one of three VPN config models from a JSON string, picking the model by the nested "mode"
 * field. The top-level object supplies a "cdns" string array and a "ping" flag, and a nested
 * "config" object holds the rest. Each mode branch reads only the fields its model needs from the
 * proxy, auth, dns_server and config_payload objects. Any failure, including a bad mode, reaches
 * the caller as the original exception.
 */
package de.blinkt.openvpn.models;

import vpnconfig.ConfigModel;
import vpnconfig.SslConfigModel;
import vpnconfig.SslProxyConfigModel;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import vpnconfig.ProxyConfigModel;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class ConfigModelFactory
{
    public static final ConfigModel create(String data)
    {
        // The catch below also catches the IllegalArgumentException for an unknown mode and
        // rethrows it unchanged through sneakyThrow.
        try
        {
        JSONObject jsonObject = new JSONObject(data);
        JSONObject json = jsonObject.getJSONObject("config");
        JSONArray cdnArray = jsonObject.getJSONArray("cdns");
        // until excludes the end, so a three-element array yields indices 0, 1 and 2, and an empty
        // array yields an empty list.
        IntRange indices = RangesKt.until(0, cdnArray.length());
        // The 10 is only an initial capacity, not a limit on how many CDN entries are kept.
        ArrayList cdns = new ArrayList(10);
        Iterator it = indices.iterator();
        while (it.hasNext())
        { int i = ((IntIterator) it).nextInt();
          cdns.add(cdnArray.getString(i)); }
        boolean ping = jsonObject.getBoolean("ping");
        String openvpnConfig = json.getString("config_openvpn");
        String mode = json.getString("mode");
        // All four nested objects are fetched before the mode is checked, so each must exist for
        // every mode, even where a branch reads nothing from it.
        JSONObject proxy = json.getJSONObject("proxy");
        JSONObject auth = json.getJSONObject("auth");
        JSONObject dnsServer = json.getJSONObject("dns_server");
        JSONObject configPayload = json.getJSONObject("config_payload");
        // Proxy mode keeps the CDN list and the payload but reads no sni or tls_version.
        if ("OVPN_PROXY".equals(mode))
        { String name = json.getString("name");
          String host = proxy.getString("host");
          int port = proxy.getInt("port");
          String username = auth.getString("username");
          String password = auth.getString("password");
          String dns1 = dnsServer.getString("dns1");
          String dns2 = dnsServer.getString("dns2");
          String payload = configPayload.getString("payload");
          return new ProxyConfigModel(name, host, port, username, password, openvpnConfig, dns1, dns2, ping, cdns, payload); }
        // SSL mode reads sni and tls_version and does not pass the CDN list or payload.
        if ("OVPN_SSL".equals(mode))
        { String tlsVersion = json.getString("tls_version");
          String name = json.getString("name");
          String host = proxy.getString("host");
          int port = proxy.getInt("port");
          String username = auth.getString("username");
          String password = auth.getString("password");
          String dns1 = dnsServer.getString("dns1");
          String dns2 = dnsServer.getString("dns2");
          String sni = configPayload.getString("sni");
          return new SslConfigModel(name, host, port, username, password, openvpnConfig, dns1, dns2, ping, sni, tlsVersion); }
        // getString never returns null for a missing key, so mode is non-null and concat cannot
        // fail here.
        if (!"OVPN_SSL_PROXY".equals(mode))
        { throw new IllegalArgumentException("Invalid mode: ".concat(mode)); }
        // The SSL proxy mode needs both sni and payload as well as tls_version and the CDN list.
        String tlsVersion = json.getString("tls_version");
        String name = json.getString("name");
        String host = proxy.getString("host");
        int port = proxy.getInt("port");
        String username = auth.getString("username");
        String password = auth.getString("password");
        String dns1 = dnsServer.getString("dns1");
        String dns2 = dnsServer.getString("dns2");
        String sni = configPayload.getString("sni");
        String payload = configPayload.getString("payload");
        return new SslProxyConfigModel(name, host, port, username, password, openvpnConfig, dns1, dns2, ping, cdns, sni, tlsVersion, payload);
        }
        catch (Throwable throwable)
        { throw sneakyThrow(throwable); }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    { throw (T) thrown; }
}
