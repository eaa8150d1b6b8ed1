package events

import android.content.Context
import com.trilead.ssh2.ConnectionMonitor
import message.MessageType
import tunnel.VpnStateHolder

/** When a running SSH connection drops, logs why and asks the service to restart the tunnel. */
class ConnectionListener(private val holder: VpnStateHolder) : ConnectionMonitor {
    override fun connectionLost(reason: Throwable?) {
        if (holder.state != ServiceState.RUNNING) return
        holder.state = ServiceState.STOPPED
        holder.logger?.log("LBL_ERROR", reason?.message)
        MessageType.MSG_STATE_RESTART.send(holder.context as Context)
    }
}
