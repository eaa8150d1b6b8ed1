package app.tunnel

import android.content.Context
import de.blinkt.openvpn.models.ConfigModelFactory
import engine.OpenVpnEngine
import engine.V2RayEngine

/** The engine starters, by kind: 23 OpenVPN (the model built from the request), 24 V2Ray (the config's V2Ray configuration). */
class EngineStarter(private val kind: Int) {
    fun start(context: Context, request: TunnelRequest) {
        when (kind) {
            23 -> OpenVpnEngine.start(context, ConfigModelFactory.create(request.toJson()))
            24 -> V2RayEngine.start(context, request.config.v2rayConfig ?: "")
        }
    }
}
