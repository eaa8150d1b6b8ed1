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
        val outbounds = runCatching { JSONObject(config).getJSONArray("outbounds").length() }.getOrDefault(0)
        report(context, "V2Ray: no outbound in the configuration".takeIf { outbounds == 0 }, "V2Ray: $outbounds outbound(s)")
    }
}

object OpenVpnEngine {
    fun start(context: Context, model: ConfigModel) {
        val remote = Regex("(?m)^\\s*remote\\s").containsMatchIn(model.openvpnConfig)
        report(context, "OpenVPN: ${model.name} has no remote in its profile".takeIf { !remote },
            "OpenVPN: ${model.name} (${model.javaClass.simpleName}) via ${model.host}:${model.port}")
    }
}

/** Reports STARTING, then the error and FAILED, or the connected line and CONNECTED until the stop message. */
private fun report(context: Context, error: String?, connected: String) {
    MessageType.MSG_STATE_STARTING.send(context)
    MessageType.MSG_LOG.send(context, error ?: connected)
    if (error != null) {
        MessageType.MSG_STATE_FAILED.send(context)
    } else {
        MessageType.MSG_STATE_CONNECTED.send(context)
        runUntilStop(context)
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
