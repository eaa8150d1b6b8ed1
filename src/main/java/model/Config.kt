package model

import config.ProfileCredentials
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** A config's DNS servers. */
class Dns(val primary: String, val secondary: String)

/**
 * One VPN configuration of the app's config list. Besides id, name and mode an item may carry
 * description, auth{username, password, uuid}, dns_server{dns1, dns2}, tls_version, config_v2ray,
 * config_openvpn, hysteria{version, obfs, insecure, up_mbps, down_mbps}, and the server, proxy,
 * config_payload and udp_ports that TunnelRequest passes on as they are.
 */
data class Config(val id: Long, val name: String, val mode: String) {
    var item = JSONObject()
    val description: String? get() = item.optString("description", null)
    val credentials by lazy {
        val auth = item.optJSONObject("auth") ?: JSONObject()
        ProfileCredentials(auth.optString("username", null), null, auth.optString("password", null), auth.optString("uuid", null))
    }
    val dns get() = item.optJSONObject("dns_server").let { Dns(it?.optString("dns1") ?: "", it?.optString("dns2") ?: "") }
    val tlsVersion: String get() = item.optString("tls_version")
    val hysteriaVersion get() = item.optJSONObject("hysteria")?.optInt("version", 1) ?: 1
    val v2rayConfig: String? get() = item.optString("config_v2ray", null)
    val openVpnConfig: String? get() = item.optString("config_openvpn", null)

    fun modeLabel() = mode.replace('_', ' ')

    // SSH, SSL and OpenVPN log in with a user name and password, Hysteria with a password, V2Ray with a UUID.
    private fun logsIn() = mode.startsWith("SSH_") || mode.startsWith("SSL_") || mode.startsWith("OVPN_")

    fun isUsernameInvalid() = logsIn() && credentials.username.isNullOrBlank()

    fun isPasswordInvalid() = (logsIn() || mode == "HYSTERIA") && credentials.password.isNullOrBlank()

    fun isUuidInvalid() = mode == "V2RAY" && runCatching { UUID.fromString(credentials.uuid) }.isFailure

    companion object {
        fun parseList(array: JSONArray): List<Config> = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            Config(item.getLong("id"), item.getString("name"), item.getString("mode")).also { config -> config.item = item }
        }
    }
}
