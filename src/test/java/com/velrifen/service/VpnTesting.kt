/*
 * Test support for the VPN service tests: two Robolectric shadows and a set of top-level helpers.
 * ShadowVpnBuilder parses text addresses into InetAddress, forwards them to the builder's own
 * InetAddress overloads, and on establish() keeps the builder and returns a temp-file descriptor.
 * ShadowVpn counts protect() calls and keeps the last underlying networks, both in static fields
 * that tests read afterwards. The helpers give the application, poll a condition while idling the
 * main looper, read broadcast keys and AppLogger lines, build the connect JSON, and reset
 * VpnServiceManager's static fields.
 */
package com.velrifen.service

import android.app.Application
import android.net.Network
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress

/** The host's part of VpnService.Builder: establish() gives a descriptor; text addresses are parsed here (no libcore). */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /**
     * The Builder being shadowed; calls made on it run its own methods.
     */
    @RealObject
    lateinit var builder: VpnService.Builder

    /**
     * The text form is parsed and passed to the InetAddress overload, so the builder keeps real
     * entries that tests can read.
     */
    @Implementation
    fun addAddress(address: String, prefix: Int) = builder.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int) = builder.addRoute(InetAddress.getByName(address), prefix)

    @Implementation
    fun addDnsServer(address: String) = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Kept for tests that read the builder's config, addresses and routes afterwards.
        last = builder
        // Each call opens a new temp file for reading and writing as the tun descriptor.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @JvmStatic var last: VpnService.Builder? = null
    }
}

/** The host's part of VpnService: protect() of a UDP socket and the underlying networks. */
@Implements(VpnService::class)
class ShadowVpn : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean {
        // Counts every call and always reports success.
        protectedSockets++
        return true
    }

    @Implementation
    fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
        // Stored as given, so a null from a lost network is kept as null.
        underlying = networks
        return true
    }

    companion object {
        @JvmStatic var protectedSockets = 0
        @JvmStatic var underlying: Array<Network>? = null
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Idles the main looper until cond holds (20 s at most). */
fun waitFor(cond: () -> Boolean) {
    // Deadline of 20 s from the call.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Idling first lets posted broadcasts and LiveData updates run before each check, so
        // waitFor { true } idles exactly once.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // Past the deadline this throws IllegalStateException "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // The pause gives worker threads time between checks.
        Thread.sleep(20)
    }
}

// Copied first: the service broadcasts from its worker threads while the test reads.
fun keys() = shadowOf(app).broadcastIntents.toTypedArray().map { it.getIntExtra("key", -1) }

/**
 * Only messages logged under the AppLogger tag.
 */
fun logs() = ShadowLog.getLogsForTag("AppLogger").map { it.msg }

fun connectJson(mode: String, host: String, port: Int, password: String = "secret", ping: Boolean = false) =
    JSONObject().put(
        "config", JSONObject().put("name", "Test").put("mode", mode)
            .put("auth", JSONObject().put("username", "user").put("password", password))
            .put("dns_server", JSONObject().put("dns1", "0.0.0.0").put("dns2", "0.0.0.0"))
            .put("server", JSONObject().put("host", host).put("port", port))
            .put("config_payload", JSONObject().put("payload", "").put("sni", ""))
            .put("udp_ports", JSONArray().put(7300))
    ).put("cdns", JSONArray()).put("ping", ping).toString()

/** Clears what the manager keeps between runs, and points the native library directory at stubs/bin. */
fun resetVpn() {
    // Interrupts any worker thread left running before the references are dropped.
    VpnServiceManager.workerThread?.interrupt()
    VpnServiceManager.contextRef = null
    VpnServiceManager.vpnStateReceiver = null
    VpnServiceManager.notificationBuilder = null
    VpnServiceManager.vpnStateHolder = null
    VpnServiceManager.serverProfile = null
    VpnServiceManager.state = "DISCONNECTED"
    // The path is resolved against the test's working directory.
    app.applicationInfo.nativeLibraryDir = File("stubs/bin").absolutePath
    // Clears the logs so logs() holds only this test's lines.
    ShadowLog.clear()
}
