/*
 * Robolectric tests of DtVpnService and VpnServiceManager against a real Apache SSHD server on
 * loopback, plus shadows for the VPN builder and service. A test either starts the service the way
 * the app does, through VpnServiceManager.start and the service intent it queues, or builds a bare
 * service and calls startVpn, startTunnel or the notification update directly. Progress is read
 * from the integer key of each broadcast (keys()) and from AppLogger lines (logs()), polled by
 * waitFor while the main looper idles. VpnServiceManager keeps static state across tests, so setUp
 * calls resetVpn first and tearDown stops whatever tunnel the manager still points at.
 */
package com.velrifen.service

import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.service.quicksettings.Tile
import com.android.internal.net.VpnConfig
import com.quatanix.framework.service.QSTileService
import message.MessageType
import net.IpPrefix
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import profile.SshDirectProfile
import route.RouteEntry
import java.io.File
import java.math.BigInteger
import java.net.*
import java.security.KeyStore
import java.util.Vector
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowVpn::class])
class VpnServiceTest {
    /**
     * Recreated for every test; sshd.port is read only after start().
     */
    private lateinit var sshd: SshServer

    @Before
    fun setUp() {
        // Must come before the server and service start, so leftover manager state from an earlier
        // test is not reused.
        resetVpn()
        sshd = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            // Only user/secret logs in, which matches connectJson's default password.
            setPasswordAuthenticator { user, password, _ -> user == "user" && password == "secret" }
            // Accepts all forwarding requests, which the tunnel's SOCKS traffic over the SSH link
            // relies on.
            forwardingFilter = AcceptAllForwardingFilter.INSTANCE
            start()
        }
    }

    @After
    fun tearDown() {
        (VpnServiceManager.contextRef?.get() as DtVpnService?)?.stopTunnel()
        // true stops the server immediately rather than waiting for open sessions.
        sshd.stop(true)
    }

    private fun connect(password: String, ping: Boolean = false): DtVpnService {
        // start() only queues a service intent; the next lines take that intent and run
        // onStartCommand on a service built from it.
        VpnServiceManager.start(app, connectJson("SSH_DIRECT", "127.0.0.1", sshd.port, password, ping))
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(DtVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * Created without onStartCommand, for tests that call its methods directly.
     */
    private fun service() = Robolectric.buildService(DtVpnService::class.java).create().get()

    /**
     * Fixed profile for direct calls; dns1 can be set so a test's own DNS socket receives the
     * forwarded queries, and UDP port 7300 ends up in tun2socks' udpgw argument.
     */
    private fun profile(host: String, dns1: String = "0.0.0.0") = SshDirectProfile(
        name = "Test", host = host, port = 22, username = "user", password = "secret", dns1 = dns1, dns2 = "0.0.0.0",
        usePingCheck = false, cdns = arrayListOf(), udpCustom = arrayListOf(7300), payload = ""
    )

    private fun notification(service: DtVpnService) = shadowOf(service).lastForegroundNotification

    private fun text(service: DtVpnService) = notification(service).extras.getCharSequence(Notification.EXTRA_TEXT)

    @Test
    fun connectsOverSshAndBringsTheTunnelUpOnTheLocalSocksPort() {
        val service = connect("secret")
        waitFor { 5 in keys() }
        // Key 7 is broadcast before key 5, and neither appears in the other order.
        assertEquals(listOf(7, 5), keys().filter { it in listOf(5, 7) }.distinct())
        assertEquals("CONNECTED", VpnServiceManager.state)
        assertEquals("CONECTADO", text(service))
        // The local SOCKS port comes from the profile the manager holds and differs from the
        // server's port.
        val socks = VpnServiceManager.serverProfile!!.localPort
        assertNotEquals(sshd.port, socks)
        // Through the local SOCKS listener and the SSH link, the SSH server's own port answers; again
        // after the server drops the link and the service restarts on its own.
        for (round in 1..2) {
            // Round 1 waits for the first key 5, round 2 for the second, which the service sends
            // after reconnecting by itself.
            waitFor { keys().count { it == 5 } == round }
            Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socks))).use {
                it.connect(InetSocketAddress("127.0.0.1", sshd.port))
                assertTrue(it.getInputStream().bufferedReader().readLine().startsWith("SSH-2.0"))
            }
            // Closing every server session drops the link and triggers the reconnect that round 2
            // waits for.
            if (round == 1) sshd.activeSessions.forEach { it.close(true) }
        }
        waitFor { logs().any { it.startsWith("tun2socks ") } }
        // single() also requires that the reconnect logged no second tun2socks launch.
        assertTrue(logs().single { it.startsWith("tun2socks ") }.contains("--socks-server-addr 127.0.0.1:$socks "))
    }

    @Test
    fun wrongPasswordEndsInAuthError() {
        val service = connect("wrong")
        // Key 9 marks the failed login; no tunnel session is kept afterwards.
        waitFor { 9 in keys() }
        assertEquals("AUTH_ERROR", VpnServiceManager.state)
        assertEquals("FALHA NA AUTENTICAÇÃO", text(service))
        assertNull(service.tunnelSession)
    }

    @Test
    fun tunInterfaceGetsAddressRoutesDnsAndTun2socks() {
        // The first non-loopback IPv4 address of the host, so the DNS socket is reached on an
        // address that is not loopback.
        val lan = NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .first { it is Inet4Address && !it.isLoopbackAddress }
        DatagramSocket(53, lan).use { dns ->
            val service = service()
            service.startVpn(profile("203.0.113.7", lan.hostAddress!!).apply { localPort = 1080 })
            // The tests read mConfig and mAddresses by reflection on the builder that establish()
            // remembered.
            val config = ReflectionHelpers.getField<VpnConfig>(ShadowVpnBuilder.last, "mConfig")
            assertEquals("[172.16.0.1/12]", ReflectionHelpers.getField<Any>(ShadowVpnBuilder.last, "mAddresses").toString())
            assertEquals(listOf(lan.hostAddress), config.dnsServers)
            assertEquals(1500, config.mtu)
            assertTrue(logs().contains("LBL_DNS_FORWARDING_ENABLED"))
            // The logged excluded routes include the server's /32, written with a masked address.
            assertTrue(logs().single { it.startsWith("LBL_ROUTES_INFO_EXCL") }.contains("***/32"))
            // A query to the DNS gateway reaches the server through a protected socket, and back.
            DatagramSocket().use {
                it.soTimeout = 5000
                dns.soTimeout = 200
                val query = DatagramPacket(ByteArray(512), 512)
                // Sent again until the forwarder, which binds 5502 on its own thread, passes it on.
                waitFor {
                    // A 2-byte query goes to the forwarder on loopback port 5502; the forwarder
                    // sends it on to dns1 port 53, where the receive below takes it.
                    it.send(DatagramPacket(byteArrayOf(1, 2), 2, InetAddress.getLoopbackAddress(), 5502))
                    runCatching { dns.receive(query) }.isSuccess
                }
                // The reply goes back to the query's source, which is the forwarder's socket, and
                // is relayed to the client socket.
                dns.send(DatagramPacket(byteArrayOf(3, 4, 5), 3, query.socketAddress))
                val answer = DatagramPacket(ByteArray(512), 512)
                it.receive(answer)
                assertEquals(listOf<Byte>(3, 4, 5), answer.data.take(answer.length))
            }
            // At least one forwarder socket was passed to protect().
            assertTrue(ShadowVpn.protectedSockets > 0)
            waitFor { logs().any { it.startsWith("TUN hand-off failed") } && logs().any { it.startsWith("tun2socks ") } }
            assertEquals(
                "tun2socks --netif-ipaddr 172.16.0.2 --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:1080 " +
                    "--tunmtu 1500 --sock ${File(service.filesDir, "sock_path")} --loglevel 3 --udpgw-transparent-dns " +
                    "--udpgw-remote-server-addr 127.0.0.1:7300 --dnsgw 172.16.0.1:5502",
                logs().single { it.startsWith("tun2socks ") }
            )
            val forwarder = service.dnsForwarder!!
            service.stopTunnel()
            // Joining after stopTunnel makes the forwarder thread end before the DNS socket is
            // closed by use.
            forwarder.join()
        }
    }

    @Test
    fun routesSplitIntoDisjointIncludedPiecesOutsideTheExcludedOnes() {
        val service = service()
        // 128.0.0.0/32 starts where the included half 128.0.0.0/1 starts.
        for (server in listOf("203.0.113.7", "128.0.0.0")) {
            service.startVpn(profile(server))
            service.stopTunnel()
            // The builder's routes are turned into included RouteEntry values so their first and
            // last addresses can be compared.
            val routes = ShadowVpnBuilder.last!!.routes()
                .map { RouteEntry(IpPrefix(it.destination.prefixLength, it.destination.address.hostAddress!!, 2), true) }
            val excluded = listOf("10.0.0.0" to 8, "172.16.0.0" to 12, "192.168.0.0" to 16, "224.0.0.0" to 3, server to 32)
                .map { RouteEntry(IpPrefix(it.second, it.first, 2), false) }
            // The routes come in ascending order, and each one ends before the next one begins.
            routes.zipWithNext { a, b -> assertTrue(a.lastAddress()!! < b.firstAddress()!!) }
            for (r in routes) for (e in excluded) {
                assertTrue("$r overlaps $e", r.lastAddress()!! < e.firstAddress()!! || r.firstAddress()!! > e.lastAddress()!!)
            }
            // Sizes are added as BigInteger, last minus first plus one per route.
            val covered = routes.sumOf { it.lastAddress()!! - it.firstAddress()!! + BigInteger.ONE }
            // Worked count: 4294967296 minus 16777216, 1048576, 65536, 536870912 and 1 leaves
            // 3740205055, the addresses outside the five excluded blocks.
            val left = (1L shl 32) - (1L shl 24) - (1L shl 20) - (1L shl 16) - (1L shl 29) - 1
            assertEquals(BigInteger.valueOf(left), covered)
        }
        app.applicationInfo.nativeLibraryDir = "/" // no tun2socks here
        // The failing start leaves no tun descriptor behind.
        assertThrows(java.io.IOException::class.java) { service.startVpn(profile("203.0.113.7")) }
        assertNull(service.tunDescriptor)
    }

    @Test
    fun stopMessageTearsTheTunnelDown() {
        // ping = true, so stopping must also log that the ping stopped.
        val service = connect("secret", ping = true)
        waitFor { 5 in keys() }
        // The tunnel's process is kept so its exit can be checked after the session reference is
        // cleared.
        val process = service.tunnelSession!!.process!!
        MessageType.MSG_STATE_STOP.send(app)
        // Stopping broadcasts key 11 and ends with key 12.
        waitFor { 12 in keys() }
        assertTrue(11 in keys())
        assertTrue(logs().containsAll(listOf("LBL_STATE_STOPPING", "LBL_PING_STOPPED")))
        assertEquals("DISCONNECTED", VpnServiceManager.state)
        assertNull(service.tunnelSession)
        assertNull(VpnServiceManager.vpnStateHolder)
        assertNull(VpnServiceManager.vpnStateReceiver)
        assertNull(VpnServiceManager.serverProfile)
        // After the stop, the service has stopped itself, the network callback is unregistered,
        // the manager's fields are cleared and the process exits.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        waitFor { !process.isAlive }
    }

    @Test
    fun serviceReceiverAnswersStatusRequestsAndRestarts() {
        val service = service()
        VpnServiceManager.startTunnel() // no profile: registers the receiver and shows CONNECTING
        // Each state set directly gets its own reply key to a status request, which is read as the
        // latest broadcast.
        for ((state, reply) in listOf("CONNECTED" to 2, "CONNECTING" to 4, "AUTH_ERROR" to 9, "DISCONNECTED" to 3)) {
            VpnServiceManager.state = state
            MessageType.MSG_STATE_REQUEST.send(app)
            waitFor { keys().last() == reply }
        }
        // A no-network message moves the state to CONNECTING and updates the notification text.
        MessageType.MSG_STATE_NO_NETWORK.send(app)
        waitFor { VpnServiceManager.state == "CONNECTING" }
        assertEquals("CONECTANDO...", text(service))
        VpnServiceManager.state = "DISCONNECTED"
        // A restart from DISCONNECTED goes back to CONNECTING.
        MessageType.MSG_STATE_RESTART.send(app)
        waitFor { VpnServiceManager.state == "CONNECTING" }
    }

    @Test
    fun notificationShowsTheProfileAndTheState() {
        val service = service()
        // The profile's name becomes the notification title.
        VpnServiceManager.serverProfile = profile("203.0.113.7")
        VpnServiceManager.state = "CONNECTED"
        VpnServiceManager.updateNotification()
        val n = notification(service)
        assertEquals("Test", n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("CONECTADO", text(service))
        assertEquals(R.drawable.ic_notification_circle, n.smallIcon.resId)
        // The notification is ongoing, has the single action "Reconectar", and opens MainActivity.
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Reconectar", n.actions.single().title)
        assertEquals(0x7f08006f, n.actions.single().getIcon().resId)
        assertEquals("com.quatanix.presentation.ui.MainActivity", shadowOf(n.contentIntent).savedIntent.component!!.className)
        VpnServiceManager.state = "AUTH_ERROR"
        VpnServiceManager.updateNotification()
        // In AUTH_ERROR the small icon changes to server_out.
        assertEquals(R.drawable.server_out, notification(service).smallIcon.resId)
    }

    @Test
    fun tileFollowsTheVpnState() {
        service()
        VpnServiceManager.startTunnel()
        VpnServiceManager.state = "CONNECTED"
        val tile = Robolectric.buildService(QSTileService::class.java).create().get()
        // Listening makes the tile follow the state; CONNECTED maps to STATE_ACTIVE.
        tile.onStartListening()
        waitFor { tile.state == "CONNECTED" }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        VpnServiceManager.state = "DISCONNECTED"
        // The status reply to the request is what moves the tile to DISCONNECTED and
        // STATE_INACTIVE.
        MessageType.MSG_STATE_REQUEST.send(app)
        waitFor { tile.state == "DISCONNECTED" }
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onStopListening()
    }

    @Test
    fun networkCallbackSetsTheUnderlyingNetworks() {
        // onStartCommand registers exactly one network callback.
        Robolectric.buildService(DtVpnService::class.java).create().startCommand(0, 1)
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(7)
        // onAvailable sets the underlying networks to just that network, and onLost clears them to
        // null.
        callback.onAvailable(network)
        assertArrayEquals(arrayOf(network), ShadowVpn.underlying)
        callback.onLost(network)
        assertNull(ShadowVpn.underlying)
    }

    @Test
    fun unknownModeIsRefused() {
        val e = assertThrows(IllegalArgumentException::class.java) {
            // The mode is checked before the profile is stored or the service intent is queued.
            VpnServiceManager.start(app, connectJson("OVPN_TCP", "127.0.0.1", 22))
        }
        assertEquals("Invalid mode: OVPN_TCP", e.message)
        assertNull(VpnServiceManager.serverProfile)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun keysOutsideTheEnumChangeNothing() {
        service()
        VpnServiceManager.startTunnel()
        // Key 24 sent to the service's action within the app's package.
        app.sendBroadcast(Intent("DT_ACTION_SERVICE").setPackage(app.packageName).putExtra("key", 24))
        // Idles the looper once, so the receiver has handled the broadcast before the checks.
        waitFor { true }
        assertEquals(listOf(24), keys()) // no status reply, no state change
        assertEquals("CONNECTING", VpnServiceManager.state)
    }

    /** A loopback server whose connections go on to the target that open(socket) gives. */
    private fun front(server: ServerSocket, open: (Socket) -> Socket) = server.also {
        // Accepts forever on a daemon thread; each connection gets two daemon pump threads, one
        // per direction, and each pump closes its destination when its source ends or fails.
        thread(isDaemon = true) {
            while (true) {
                val a = server.accept()
                val b = open(a)
                for ((from, to) in listOf(a to b, b to a)) thread(isDaemon = true) { runCatching { from.getInputStream().copyTo(to.getOutputStream()) }; to.close() }
            }
        }
    }

    @Test
    fun proxyAndTlsModesReachConnectedThroughTheirFronts() {
        // The temp file is deleted so keytool can create the keystore at that path.
        val store = File.createTempFile("front", ".p12").apply { delete() }
        ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=front",
            "-keystore", "$store", "-storepass", "secret").start().waitFor()
        val keys = KeyManagerFactory.getInstance("SunX509").apply { init(KeyStore.getInstance(store, "secret".toCharArray()), "secret".toCharArray()) }
        val tlsServer = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.serverSocketFactory
            .createServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // The TLS listener ends TLS and pipes the plain bytes on to the SSH server.
        val tlsPort = front(tlsServer) { Socket("127.0.0.1", sshd.port) }.localPort
        // The TLS front's way in, which keeps the start of each TLS hello (the SNI travels in it).
        val hellos = Vector<String>()
        val tls = front(ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Only the first read, of up to 512 bytes, is kept and then forwarded unchanged before
            // the pumps take over.
            val hello = ByteArray(512).let { b -> b.copyOf(it.getInputStream().read(b)) }
            hellos += String(hello, Charsets.ISO_8859_1)
            Socket("127.0.0.1", tlsPort).apply { getOutputStream().write(hello) }
        }.localPort
        val proxy = front(ServerSocket(0, 5, InetAddress.getLoopbackAddress())) { client ->
            var head = ""
            // Reads the request head byte by byte up to the blank line, answers 200, then connects
            // to the host:port written as the second word of the request line.
            while (!head.endsWith("\r\n\r\n")) head += client.getInputStream().read().toChar()
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            head.split(" ")[1].split(":").let { Socket(it[0], it[1].toInt()) }
        }.localPort
        // SSH_PROXY goes through the HTTP proxy to SSH; SSL_DIRECT reaches the TLS way in
        // directly; SSL_PROXY goes through the proxy to it.
        for ((mode, port) in listOf("SSH_PROXY" to sshd.port, "SSL_DIRECT" to tls, "SSL_PROXY" to tls)) {
            val json = JSONObject(connectJson(mode, "127.0.0.1", port)).apply {
                // Every mode gets the same proxy, TLS version, CONNECT payload and SNI, so only
                // the mode decides which of them is used.
                getJSONObject("config").put("proxy", JSONObject().put("host", "127.0.0.1").put("port", proxy)).put("tls_version", "TLSv1.3")
                    .getJSONObject("config_payload").put("payload", "CONNECT [host_port] HTTP/1.1[crlf][crlf]").put("sni", "example.com")
            }
            VpnServiceManager.start(app, "$json")
            Robolectric.buildService(DtVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            waitFor { 5 in keys() }
            val seen = listOf("HTTP/1.1 200 Connection established", "TLS TLSv1.3 with example.com").map { it in logs() }
            // Proxy modes must log the proxy's 200 reply and SSL modes the TLS line, and neither
            // line may appear otherwise.
            assertEquals(mode, listOf(mode.endsWith("PROXY"), mode.startsWith("SSL")), seen)
            (VpnServiceManager.contextRef?.get() as DtVpnService).stopTunnel()
            // Broadcasts and logs are cleared so the next mode's waits and checks see only its own
            // run.
            shadowOf(app).clearBroadcastIntents()
            ShadowLog.clear()
        }
        // Only the two SSL modes send a hello with example.com.
        assertEquals(2, hellos.count { "example.com" in it }) // the TLS front sees the SNI
    }
}
