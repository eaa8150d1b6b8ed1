package route

import android.net.LocalSocket
import android.net.LocalSocketAddress
import kotlinx.coroutines.delay
import tunnel.TunnelSession
import java.io.File
import java.io.IOException

/** Passes each line tun2socks prints, and its exit while the tunnel runs, to the session's errorCallback. */
fun processWatcher(session: TunnelSession, process: Process) {
    try {
        process.inputStream.bufferedReader().forEachLine { session.errorCallback?.invoke(it) }
    } catch (e: IOException) {
        // the process was destroyed while its output was read
    }
    if (session.running) session.errorCallback?.invoke("tun2socks exited: ${process.waitFor()}")
}

/**
 * Hands the TUN descriptor to tun2socks over the unix socket at filesDir/sock_path (its --sock
 * argument), trying while tun2socks starts up; a hand-off that never succeeds is reported.
 */
suspend fun dnsRelayLoop(session: TunnelSession) {
    val path = File(session.service.filesDir, "sock_path").absolutePath
    var error: Throwable? = null
    repeat(5) {
        if (!session.running) return
        try {
            LocalSocket().use {
                it.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                it.setFileDescriptorsForSend(arrayOf(session.tunFd!!.fileDescriptor))
                it.outputStream.write(1)
            }
            return
        } catch (e: Throwable) {
            error = e
            delay(200)
        }
    }
    session.errorCallback?.invoke("TUN hand-off failed: $error")
}
