package tasks

import app.config.LiveEvent
import app.config.VpnModel
import java.util.TimerTask

/** Timer jobs of the VPN model; kind 1 ends the airplane-mode prompt once its time is up. */
class DelayedTask(private val kind: Int, private val vpnModel: VpnModel) : TimerTask() {
    override fun run() {
        when (kind) {
            1 -> vpnModel.airplaneModePrompt.postValue(LiveEvent(false))
        }
    }
}
