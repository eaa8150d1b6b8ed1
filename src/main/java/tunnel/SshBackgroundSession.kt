package tunnel

import com.trilead.ssh2.ProxyData
import events.SessionEventHandler
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * The transport that opens the SSH connection's socket for a profile: a direct TCP connection here;
 * the proxy and TLS modes extend it, reporting through the two handlers.
 */
open class SshBackgroundSession : ProxyData {
    var eventHandler: SessionEventHandler? = null
    var statusHandler: SessionEventHandler? = null

    override fun openConnection(host: String, port: Int, connectTimeout: Int): Socket =
        Socket().apply { connect(InetSocketAddress(host, port), connectTimeout) }
}

/**
 * The proxy and TLS transports: through an HTTP proxy (when proxyHost is set) that is sent the payload
 * ([host], [port], [host_port], [crlf], [cr] and [lf] filled in) and answers with its status, then,
 * for the SSL modes (sni not null), inside TLS with the TLS version, sending the SNI when it has one. The front is not the server's identity
 * (SSH checks that), so its certificate is taken as it is.
 */
class TunnelTransport(
    private val proxyHost: String?, private val proxyPort: Int, private val payload: String,
    private val sni: String?, private val tlsVersion: String,
) : SshBackgroundSession() {
    override fun openConnection(host: String, port: Int, connectTimeout: Int): Socket {
        var socket = super.openConnection(proxyHost ?: host, if (proxyHost == null) port else proxyPort, connectTimeout)
        if (proxyHost != null && payload.isNotEmpty()) {
            val request = payload.replace("[host_port]", "$host:$port").replace("[host]", host).replace("[port]", "$port")
                .replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n")
            socket.getOutputStream().write(request.toByteArray())
            eventHandler?.onEvent("Payload sent to $proxyHost:$proxyPort")
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: throw EOFException("Proxy closed"))
            val status = head.lineSequence().first()
            statusHandler?.onEvent(status)
            if (status.split(" ").getOrNull(1)?.let { it == "101" || it.startsWith("2") } != true) throw IOException("Proxy answered $status")
        }
        if (sni != null) {
            val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(TrustAll), null) }
            // The TLS provider sends the socket's host name as the SNI.
            socket = (tls.socketFactory.createSocket(socket, sni.ifEmpty { host }, port, true) as SSLSocket).apply {
                if (tlsVersion.isNotBlank()) enabledProtocols = arrayOf(tlsVersion)
                startHandshake()
            }
            eventHandler?.onEvent("TLS ${socket.session.protocol} with $sni")
        }
        return socket
    }

    private object TrustAll : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }
}
