package tunnel

import com.trilead.ssh2.ProxyData
import events.SessionEventHandler
import java.net.InetSocketAddress
import java.net.Socket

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
