/*
 * Stand-ins for the two tunnel engines the app hands connections to, which are not rebuilt here:
 * the V2Ray core (it runs a V2Ray JSON configuration) and the OpenVPN engine (ics-openvpn with its
 * native openvpn, which runs an OpenVPN profile behind a proxy or TLS front). Each checks what it is
 * given and reports its state the way the app's VPN service does, as MessageType broadcasts; once
 * connected it runs until the app's stop message (MSG_STATE_STOP). Neither carries traffic.
 */
package engine

import android.content.Context
import message.MessageType
import org.json.JSONObject
import vpnconfig.ConfigModel

object V2RayEngine {
    fun start(context: Context, config: String) {
        MessageType.MSG_STATE_STARTING.send(context)
        val outbounds = runCatching { JSONObject(config).getJSONArray("outbounds") }.getOrNull()
        if (outbounds == null || outbounds.length() == 0) {
            MessageType.MSG_LOG.send(context, "V2Ray: no outbound in the configuration")
            MessageType.MSG_STATE_FAILED.send(context)
        } else {
            MessageType.MSG_LOG.send(context, "V2Ray: ${outbounds.length()} outbound(s)")
            MessageType.MSG_STATE_CONNECTED.send(context)
            runUntilStop(context)
        }
    }
}

object OpenVpnEngine {
    fun start(context: Context, model: ConfigModel) {
        MessageType.MSG_STATE_STARTING.send(context)
        if (!Regex("(?m)^\\s*remote\\s").containsMatchIn(model.openvpnConfig)) {
            MessageType.MSG_LOG.send(context, "OpenVPN: ${model.name} has no remote in its profile")
            MessageType.MSG_STATE_FAILED.send(context)
        } else {
            MessageType.MSG_LOG.send(context, "OpenVPN: ${model.name} (${model.javaClass.simpleName}) via ${model.host}:${model.port}")
            MessageType.MSG_STATE_CONNECTED.send(context)
            runUntilStop(context)
        }
    }
}

/** Waits for the app's stop message, then reports STOPPING and STOPPED as DtVpnService does. */
private fun runUntilStop(context: Context) {
    val app = context.applicationContext
    MessageType.MSG_STATE_STOP.receive(app) {
        app.unregisterReceiver(this)
        MessageType.MSG_STATE_STOPPING.send(app)
        MessageType.MSG_STATE_STOPPED.send(app)
    }
}
