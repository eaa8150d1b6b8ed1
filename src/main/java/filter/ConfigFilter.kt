package filter

import model.Config

/** Keeps the configs whose mode the app can start (the modes AppHelpers.startVpnConnection runs). */
class ConfigFilter {
    fun filter(list: List<Config>): List<Any>? = list.filter { it.mode in MODES }

    private companion object {
        val MODES = setOf(
            "SSH_DIRECT", "SSL_PROXY", "SSL_DIRECT", "SSH_DNSTT", "SSH_PROXY", "V2RAY", "HYSTERIA",
            "OVPN_SSL_PROXY", "OVPN_SSL", "OVPN_PROXY"
        )
    }
}
