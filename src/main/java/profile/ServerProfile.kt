package profile

import tunnel.SshBackgroundSession
import tunnel.TunnelTransport

/** A VPN server profile as VpnServiceManager.start builds it from the connect JSON, one kind a mode. */
abstract class ServerProfile(
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String,
    val dns1: String,
    val dns2: String,
    val usePingCheck: Boolean,
    val cdns: ArrayList<String>,
    val udpCustom: ArrayList<*>,
) {
    /** The port of the local SOCKS listener the connect worker opens; tun2socks is pointed at it. */
    var localPort = 0

    /** The address the device dials directly, which the tunnel's routes leave out. */
    open fun address(): String = host

    /** The transport that opens the SSH connection's socket. */
    open fun createSession(): SshBackgroundSession = SshBackgroundSession()
}

class SshDirectProfile(
    name: String, host: String, port: Int, username: String, password: String, dns1: String, dns2: String,
    usePingCheck: Boolean, cdns: ArrayList<String>, udpCustom: ArrayList<*>,
    val payload: String,
) : ServerProfile(name, host, port, username, password, dns1, dns2, usePingCheck, cdns, udpCustom)

class SshProxyProfile(
    name: String, host: String, port: Int, username: String, password: String, dns1: String, dns2: String,
    usePingCheck: Boolean, cdns: ArrayList<String>, udpCustom: ArrayList<*>,
    val payload: String, val proxyHost: String, val proxyPort: Int,
) : ServerProfile(name, host, port, username, password, dns1, dns2, usePingCheck, cdns, udpCustom) {
    override fun address() = proxyHost

    override fun createSession() = TunnelTransport(proxyHost, proxyPort, payload, null, "")
}

class SslDirectProfile(
    name: String, host: String, port: Int, username: String, password: String, dns1: String, dns2: String,
    usePingCheck: Boolean, cdns: ArrayList<String>, udpCustom: ArrayList<*>,
    val sni: String, val tlsVersion: String,
) : ServerProfile(name, host, port, username, password, dns1, dns2, usePingCheck, cdns, udpCustom) {
    override fun createSession() = TunnelTransport(null, 0, "", sni, tlsVersion)
}

class SslProxyProfile(
    name: String, host: String, port: Int, username: String, password: String, dns1: String, dns2: String,
    usePingCheck: Boolean, cdns: ArrayList<String>, udpCustom: ArrayList<*>,
    val sni: String, val tlsVersion: String, val proxyHost: String, val proxyPort: Int, val proxyPayload: String,
) : ServerProfile(name, host, port, username, password, dns1, dns2, usePingCheck, cdns, udpCustom) {
    override fun address() = proxyHost

    override fun createSession() = TunnelTransport(proxyHost, proxyPort, proxyPayload, sni, tlsVersion)
}

/** The SSH_DNSTT profile: the DNSTT client module carries it (VpnServiceManager.start). */
class ProxyProfile(
    name: String, host: String, port: Int, username: String, password: String, dns1: String, dns2: String,
    usePingCheck: Boolean, cdns: ArrayList<String>, udpCustom: ArrayList<*>,
) : ServerProfile(name, host, port, username, password, dns1, dns2, usePingCheck, cdns, udpCustom)
