package dns

import android.net.VpnService
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * The DNS gateway tun2socks sends the tunnel's DNS queries to (UDP 5502): each query goes to the
 * servers in turn on port 53, through a socket kept out of the VPN, and the first answer goes back.
 */
class DnsForwarder(private val service: VpnService, private vararg val servers: String) : Thread("DnsForwarder") {
    @Volatile var running = true

    override fun run() {
        DatagramSocket(5502).use { local ->
            local.soTimeout = 1000
            while (running) {
                val query = DatagramPacket(ByteArray(1500), 1500)
                try {
                    local.receive(query)
                } catch (e: SocketTimeoutException) {
                    continue
                }
                for (server in servers) {
                    try {
                        DatagramSocket().use { up ->
                            service.protect(up)
                            up.soTimeout = 2000
                            up.send(DatagramPacket(query.data, query.length, InetAddress.getByName(server), 53))
                            val answer = DatagramPacket(ByteArray(1500), 1500)
                            up.receive(answer)
                            local.send(DatagramPacket(answer.data, answer.length, query.socketAddress))
                        }
                        break
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
