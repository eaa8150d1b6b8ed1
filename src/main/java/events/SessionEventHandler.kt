package events

import tunnel.VpnStateHolder

/** Takes what a profile's transport reports (proxy answers, TLS hand-shakes) into the VPN log. */
class SessionEventHandler(private val holder: VpnStateHolder) {
    fun onEvent(text: String) {
        holder.logger?.log(text)
    }
}
