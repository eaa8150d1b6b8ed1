package logging

import android.content.Context
import android.util.Log
import com.velrifen.service.VpnServiceManager
import message.MessageType

/**
 * The VPN log: a key (or plain text) and its values make one line, which goes to the system log and,
 * while the VPN service or the DNSTT module runs, to the screen as a MSG_LOG broadcast.
 */
class AppLogger {
    fun log(key: String, vararg args: Any?) {
        val line = (listOf(key) + args).joinToString(" ")
        Log.i("AppLogger", line)
        val context = VpnServiceManager.contextRef?.get() as Context? ?: VpnServiceManager.moduleContext ?: return
        MessageType.MSG_LOG.send(context, line)
    }
}
