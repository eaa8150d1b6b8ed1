package tunnel

import app.vpn.VpnServiceCallbacks
import com.trilead.ssh2.Connection
import events.ServiceState
import logging.AppLogger
import network.NetworkRequestFactory
import profile.ServerProfile

/** One connection attempt's state, shared by the connect worker, its listeners and the stop task. */
class VpnStateHolder {
    var context: VpnServiceCallbacks? = null
    var logger: AppLogger? = null
    var connectionProfile: ServerProfile? = null
    var sshBackgroundSession: SshBackgroundSession? = null
    var connection: Connection? = null
    @Volatile var state = ServiceState.STOPPED
    var dnsClient: NetworkRequestFactory? = null
    var qualityChecker: NetworkRequestFactory? = null
    var connectionStats: Any? = null
}
