package messages

import com.velrifen.service.VpnServiceManager

/** Message sinks; kind 9 puts the text into the VPN log. */
class MessageHandler(private val kind: Int) {
    fun onMessage(text: String) {
        when (kind) {
            9 -> VpnServiceManager.logger.log(text)
        }
    }
}
