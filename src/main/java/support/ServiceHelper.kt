package support

import com.trilead.ssh2.Connection

/** The ping service: while the profile asks for it, pings the SSH server every 10 s to keep the link up. */
class ServiceHelper {
    @Volatile private var pinger: Thread? = null

    /** Ends the pings of the previous connection before a new one starts. */
    fun prepare() = stop()

    fun start(connection: Connection) {
        pinger = Thread {
            try {
                while (true) {
                    Thread.sleep(10_000)
                    connection.ping()
                }
            } catch (e: Exception) {
                // interrupted by stop(), or the connection is gone
            }
        }.apply { start() }
    }

    fun stop() {
        pinger?.interrupt()
        pinger = null
    }
}
