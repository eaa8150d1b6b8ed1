package app.tunnel

import config.HysteriaConfig
import model.Config
import org.json.JSONArray
import org.json.JSONObject

/** A connection to start: the selected config, the CDN addresses and whether the ping check runs. */
class TunnelRequest(val config: Config, val cdns: List<String>, val ping: Boolean) {
    private fun part(key: String) = config.item.optJSONObject(key) ?: JSONObject()

    /** The request as VpnServiceManager.start and ConfigModelFactory.create read it. */
    fun toJson(): String = JSONObject()
        .put("config", JSONObject().put("name", config.name).put("mode", config.mode)
            .put("auth", JSONObject().put("username", config.credentials.username).put("password", config.credentials.password))
            .put("dns_server", JSONObject().put("dns1", config.dns.primary).put("dns2", config.dns.secondary))
            .put("server", part("server")).put("proxy", part("proxy")).put("config_payload", part("config_payload"))
            .put("udp_ports", config.item.optJSONArray("udp_ports") ?: JSONArray())
            .put("tls_version", config.tlsVersion).put("config_openvpn", config.openVpnConfig ?: ""))
        .put("cdns", JSONArray(cdns)).put("ping", ping).toString()

    /** The Hysteria client's settings: the config's server, password and SNI, and its hysteria part. */
    fun hysteriaConfig() = HysteriaConfig().apply {
        val hysteria = part("hysteria")
        password = config.credentials.password
        server = part("server").let { it.optString("host") + ":" + it.optInt("port") }
        version = config.hysteriaVersion
        insecure = hysteria.optBoolean("insecure")
        obfs = hysteria.optString("obfs")
        downMbps = hysteria.optLong("down_mbps")
        upMbps = hysteria.optLong("up_mbps")
        sni = part("config_payload").optString("sni")
    }
}
