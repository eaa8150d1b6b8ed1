package tasks

import android.content.Context
import com.velrifen.service.DtVpnService
import com.velrifen.service.VpnServiceManager
import events.ServiceState
import message.MessageType
import tunnel.VpnStateHolder
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * The VPN's background jobs by kind: 12 closes a retired connection attempt, 21 is the connect
 * worker, 22 finishes a stop.
 */
class TaskRunnable(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            12 -> (target as VpnStateHolder).connection?.close()
            21 -> connect(target as DtVpnService)
            22 -> {
                VpnServiceManager.state = "DISCONNECTED"
                MessageType.MSG_STATE_STOPPED.send(target as Context)
            }
        }
    }

    /**
     * Connects the current holder's SSH connection, logs in with the profile's password, opens a local
     * SOCKS listener (dynamic port forwarding) and brings the tunnel up on it; a restart keeps the port
     * the open tunnel's tun2socks sends to. A failed login ends in
     * AUTH_ERROR; any other failure reports no network and asks for a restart 5 s later.
     */
    private fun connect(service: DtVpnService) {
        val holder = VpnServiceManager.vpnStateHolder ?: return
        val profile = holder.connectionProfile ?: return
        val connection = holder.connection ?: return
        try {
            MessageType.MSG_STATE_AUTH.send(service)
            connection.setProxyData(holder.sshBackgroundSession)
            connection.connect(null, 15_000, 15_000)
            if (!connection.authenticateWithPassword(profile.username, profile.password)) {
                connection.close()
                VpnServiceManager.state = "AUTH_ERROR"
                VpnServiceManager.updateNotification()
                MessageType.MSG_STATE_AUTH_FAILED.send(service)
                return
            }
            val loopback = InetAddress.getByName("127.0.0.1")
            val port = service.tunDescriptor?.let { service.serverProfile?.localPort } ?: ServerSocket(0, 1, loopback).use { it.localPort }
            connection.createDynamicPortForwarder(InetSocketAddress(loopback, port))
            profile.localPort = port
            service.startVpn(profile)
            holder.state = ServiceState.RUNNING
            VpnServiceManager.state = "CONNECTED"
            VpnServiceManager.updateNotification()
            MessageType.MSG_STATE_CONNECTED.send(service)
            if (profile.usePingCheck) VpnServiceManager.pinger.start(connection)
        } catch (e: Exception) {
            if (VpnServiceManager.vpnStateHolder !== holder) return
            VpnServiceManager.logger.log("LBL_ERROR", e.message)
            MessageType.MSG_STATE_NO_NETWORK.send(service)
            try {
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                return
            }
            MessageType.MSG_STATE_RESTART.send(service)
        }
    }
}
