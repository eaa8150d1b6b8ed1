package vpnconfig

/** An OpenVPN connection as ConfigModelFactory builds it: the profile and the transport in front of it. */
open class ConfigModel(
    val name: String, val host: String, val port: Int, val username: String, val password: String,
    val openvpnConfig: String, val dns1: String, val dns2: String, val ping: Boolean,
)

/** OpenVPN through an HTTP proxy, with the payload. */
class ProxyConfigModel(
    name: String, host: String, port: Int, username: String, password: String, openvpnConfig: String,
    dns1: String, dns2: String, ping: Boolean, val cdns: ArrayList<String>, val payload: String,
) : ConfigModel(name, host, port, username, password, openvpnConfig, dns1, dns2, ping)

/** OpenVPN inside TLS, with the SNI and TLS version. */
class SslConfigModel(
    name: String, host: String, port: Int, username: String, password: String, openvpnConfig: String,
    dns1: String, dns2: String, ping: Boolean, val sni: String, val tlsVersion: String,
) : ConfigModel(name, host, port, username, password, openvpnConfig, dns1, dns2, ping)

/** OpenVPN inside TLS through an HTTP proxy. */
class SslProxyConfigModel(
    name: String, host: String, port: Int, username: String, password: String, openvpnConfig: String,
    dns1: String, dns2: String, ping: Boolean, val cdns: ArrayList<String>, val sni: String, val tlsVersion: String,
    val payload: String,
) : ConfigModel(name, host, port, username, password, openvpnConfig, dns1, dns2, ping)
