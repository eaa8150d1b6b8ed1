package message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

/**
 * The messages the VPN service, the quick-settings tile and the screen's VpnModel exchange over the
 * one DT_ACTION_SERVICE broadcast; the key is the ordinal, so the order is fixed by StateSwitchMap
 * and VpnStateReceiver.
 */
enum class MessageType {
    MSG_STATE_REQUEST, MSG_UNKNOWN, MSG_STATE_RUNNING, MSG_STATE_NOT_RUNNING, MSG_STATE_STARTING,
    MSG_STATE_CONNECTED, MSG_STATE_FAILED, MSG_STATE_AUTH, MSG_STATE_AUTH_SUCCESS, MSG_STATE_AUTH_FAILED,
    MSG_STATE_STOP, MSG_STATE_STOPPING, MSG_STATE_STOPPED, MSG_STATE_RESTART, MSG_STATE_NO_NETWORK,
    MSG_LOG, MSG_AIRPLANE_MODE, MSG_FLAG, MSG_SESSION, MSG_REFRESH, MSG_RELOAD, MSG_UPDATE, MSG_NOTIFY,
    MSG_CLOSE;

    /** Broadcasts this message with its content to this app's receivers. */
    @JvmOverloads
    fun send(context: Context, content: String = "") {
        context.sendBroadcast(
            Intent("DT_ACTION_SERVICE").setPackage(context.packageName)
                .putExtra("key", ordinal).putExtra("content", content)
        )
    }

    /**
     * Registers, on context, a receiver that runs action (with the receiver, to unregister it) on each
     * of this message; the receiver is returned.
     */
    fun receive(context: Context, action: BroadcastReceiver.() -> Unit): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.getIntExtra("key", 0) == ordinal) action()
            }
        }.also { ContextCompat.registerReceiver(context, it, IntentFilter("DT_ACTION_SERVICE"), ContextCompat.RECEIVER_NOT_EXPORTED) }
}
