/*
 * Runs the device VPN: it builds a TUN interface from the active ServerProfile, then hands its
 * descriptor to a TunnelSession and a tun2socks child process that forwards traffic to a local
 * SOCKS port. startVpn stores the profile and calls openTunInterface, which computes routes, DNS
 * servers and bypass rules, establishes the interface, and launches the process plus coroutines in
 * the session's scope. stopTunnel tears all of that down, and stopVpn also unregisters the network
 * callback and resets the shared state in VpnServiceManager before stopping the service. onCreate
 * must run first, since stopVpn reaches the service through the soft reference stored there.
 */
package com.velrifen.service

import dns.DnsForwarder
import logging.AppLogger
import message.MessageType
import net.IpPrefix
import profile.ProxyProfile
import profile.ServerProfile
import bridge.ProcessHooks
import route.RouteEntry
import route.dnsRelayLoop
import route.processWatcher
import routing.RouteTable
import events.ServiceState
import tasks.TaskRunnable
import tunnel.TunnelSession
import app.vpn.VpnNetworkCallback
import app.vpn.VpnServiceCallbacks
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.StrictMode

import java.io.File
import java.io.IOException
import java.lang.ref.SoftReference
import java.math.BigInteger
import java.net.Inet6Address
import java.net.InetAddress
import java.util.PriorityQueue
import java.util.TreeSet
import java.util.Vector

class DtVpnService : VpnService(), VpnServiceCallbacks {

    /**
     * Set only after the interface is established; stopTunnel nulls it, so non-null means a
     * forwarder process may be live.
     */
    var tunnelSession: TunnelSession? = null
    var dnsForwarder: DnsForwarder? = null

    /* VPN */
    var serverProfile: ServerProfile? = null
    /**
     * Doubles as the "already running" guard: openTunInterface returns at once while it is
     * non-null.
     */
    var tunDescriptor: ParcelFileDescriptor? = null

    /**
     * IPv4 DNS servers collected while building the interface; startVpn clears this list, together
     * with routeTable's entries, after every attempt.
     */
    val dnsServers = Vector<String>()
    val routeTable = RouteTable(9)

    val logger = AppLogger()

    var wakeLock: PowerManager.WakeLock? = null

    /**
     * Teardown order matters: the running flag drops first so the watcher and relay loops can see
     * it, then the process and TUN fd are released and the scope cancelled. Safe to call when
     * nothing is running, since every step is null-guarded.
     */
    fun stopTunnel() {
        tunnelSession?.let {
            it.running = false

            it.process?.destroy()

            it.tunFd?.close()
            it.tunFd = null

            it.scope.cancel()
        }
        tunnelSession = null

        dnsForwarder?.running = false
        dnsForwarder = null

        try {
            tunDescriptor?.close()
            tunDescriptor = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any failure is logged and rethrown to the caller. The finally block empties the route and
     * DNS lists on both paths, so a later attempt starts from scratch rather than appending to
     * stale entries.
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun startVpn(
        newProfile: ServerProfile,
    ) {
        serverProfile = newProfile

        try {
            openTunInterface()
        } catch (e: Exception) {
            logger.log("LBL_ERROR_INTERFACE_TUN")
            logger.log("LBL_ERROR", e.message ?: "Failed to create TUN interface")
            e.printStackTrace()
            throw e
        } finally {
            routeTable.entries.clear()
            dnsServers.clear()
        }
    }

    /**
     * Throws NullPointerException if serverProfile or its localPort is unset, and
     * IllegalStateException if establish() returns null, which the platform does when the app is
     * not prepared for VPN.
     */
    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun openTunInterface() {
        if (tunDescriptor != null) {
            return
        }

        logger.log("LBL_OPENING_INTERFACE_TUN")
        val builder = Builder()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        builder.addAddress("172.16.0.1", 12)

        /* Configure routes */
        val serverAddress = serverProfile?.address()!!

        // Included entries send traffic into the tunnel, excluded ones keep it outside. The
        // server's own IPv4 address is excluded so the forwarder's connection to it does not loop
        // back through the TUN.
        val routes = routeTable.entries
        routes.add(RouteEntry(IpPrefix(0, "0.0.0.0", 2), true))
        routes.add(RouteEntry(IpPrefix(8, "10.0.0.0", 2), false))
        routes.add(RouteEntry(IpPrefix(16, "192.168.0.1", 2), false))
        routes.add(RouteEntry(IpPrefix(12, "172.16.0.0", 2), false))

        if (serverAddress != "0.0.0.0" && serverAddress != "127.0.0.1") {
            val address = InetAddress.getByName(serverAddress)
            if (address is Inet6Address) {
                routes.add(RouteEntry(address))
            } else {
                routes.add(RouteEntry(IpPrefix(0x20, serverAddress, 2), false))
            }
        }

        // Included routes inside this range are not added to the tunnel
        val multicast = RouteEntry(IpPrefix(3, "224.0.0.0", 2), true)

        /* Split overlapping included and excluded ranges into disjoint networks */
        val queue = PriorityQueue(routes)
        val merged = TreeSet<RouteEntry>()
        var current: RouteEntry? = queue.poll()
        while (current != null) {
            val ipv4 = current.ipv4
            var depth = current.depth
            val included = current.included
            val next: RouteEntry? = queue.poll()
            if (next != null) {
                val nextIpv4 = next.ipv4
                val nextIncluded = next.included
                var nextDepth = next.depth
                val last = current.lastAddress()!!
                val nextFirst = next.firstAddress()!!
                // BigInteger.compareTo returns -1, 0 or 1, so this means current ends at or after
                // next's start.
                if (last.compareTo(nextFirst) != -1) {
                    if (current.firstAddress() != next.firstAddress() || depth < nextDepth) {
                        // Next lies inside current; split current if their types differ
                        if (included != nextIncluded) {
                            depth++
                            val first = RouteEntry(current.firstAddress(), depth, included, ipv4)
                            val second = RouteEntry(first.lastAddress()!!.add(BigInteger.ONE), depth, included, ipv4)
                            if (second.depth == nextDepth) {
                                queue.add(next)
                            } else {
                                queue.add(second)
                                queue.add(next)
                            }
                            current = first
                        }
                        // With equal types, the continue keeps current and drops next, which
                        // current already covers. With different types, next has been re-queued
                        // above.
                        continue
                    }
                    // Same start and current is not larger; split next if their types differ
                    if (included != nextIncluded) {
                        nextDepth++
                        val first = RouteEntry(next.firstAddress(), nextDepth, nextIncluded, nextIpv4)
                        val second = RouteEntry(first.lastAddress()!!.add(BigInteger.ONE), nextDepth, nextIncluded, nextIpv4)
                        if (!queue.contains(second)) {
                            queue.add(second)
                        }
                        if (first.lastAddress() == current.lastAddress() || queue.contains(first)) {
                            continue
                        }
                        queue.add(first)
                        // current is kept for the next comparison. When the types match, control
                        // instead falls through and current is replaced by next, which covers it.
                        continue
                    }
                } else {
                    merged.add(current)
                }
            } else {
                merged.add(current)
            }
            current = next
        }

        // Only included disjoint blocks become platform routes. Exclusion is achieved simply by
        // leaving those blocks out.
        for (route in merged.filter { it.included }) {
            try {
                val startsInside = multicast.firstAddress()!! <= route.firstAddress()!!
                val endsInside = multicast.lastAddress()!! >= route.lastAddress()!!
                if (startsInside && endsInside) {
                    continue
                }
                builder.addRoute(route.address(), route.depth)
            } catch (e: IllegalArgumentException) {
                // addRoute rejects some prefixes with IllegalArgumentException. Such a route is
                // skipped and logged, instead of aborting the whole setup.
                logger.log("LBL_ROUTES_INFO_EXCL", route.address())
            }
        }

        /* Configure dns, bypass routes */
        var dnsForwarding = false
        var dns = serverProfile?.dns1
        if (dns == "0.0.0.0") {
            dns = null
        }

        if (dns != null) {
            builder.addDnsServer(dns)

            // Only IPv4 resolvers get a /32 route into the tunnel and enable forwarding. An IPv6
            // resolver is just registered with the system. The routes.add here comes after
            // merging, so it affects only the log below.
            if (InetAddress.getByName(dns) !is Inet6Address) {
                dnsServers.add(dns)
                routes.add(RouteEntry(IpPrefix(0x20, dns, 2), true))
                builder.addRoute(dns, 0x20)
                dnsForwarding = true
            }
        }

        dns = serverProfile?.dns2
        if (dns == "0.0.0.0") {
            dns = null
        }

        if (dns != null) {
            builder.addDnsServer(dns)

            if (InetAddress.getByName(dns) !is Inet6Address) {
                dnsServers.add(dns)
                routes.add(RouteEntry(IpPrefix(0x20, dns, 2), true))
                builder.addRoute(dns, 0x20)
                dnsForwarding = true
            }
        }

        logger.log(if (dnsForwarding) "LBL_DNS_FORWARDING_ENABLED" else "LBL_DNS_FORWARDING_DISABLED")

        logger.log("LBL_LOCAL_IP_INFO", "172.16.0.1", 12, 0x5DC)

        if (dnsServers.isNotEmpty()) {
            logger.log("LBL_DNS_SERVER_INFO", dnsServers.joinToString(", "))
        }

        val includedRoutes = routes.filter { it.included }
        logger.log("LBL_ROUTES_INFO_INCL", includedRoutes.joinToString(", "))

        val excludedRoutes = routes.filter { !it.included }.joinToString(", ")
        // The server address is masked as *** so it does not appear in the log.
        logger.log("LBL_ROUTES_INFO_EXCL", excludedRoutes.replace(serverAddress, "***", false))

        if (serverProfile is ProxyProfile) {
            // For proxy profiles this app's own traffic bypasses the interface, so its outbound
            // connection cannot enter its own tunnel.
            builder.addDisallowedApplication(applicationContext.packageName)
        }

        builder.setMtu(0x5DC)

        /* Configure session name */
        builder.setSession(serverProfile?.name ?: "QuataNix")

        /* Establish connection */
        val descriptor = builder.establish()
            ?: throw IllegalStateException("Failed to establish VPN connection")
        tunDescriptor = descriptor

        // stopVpn sets serverProfile to null, so a null here means a stop arrived during setup.
        // The new interface is closed at once instead of being left open without a forwarder.
        if (serverProfile == null) {
            stopTunnel()
            return
        }

        val local = "127.0.0.1:${serverProfile?.localPort!!}"
        // Picks one random udpCustom port per start. Null when the list is null or empty, which
        // omits the UDP gateway flags.
        val remote = serverProfile?.udpCustom?.randomOrNull()?.let { "127.0.0.1:$it" }
        var gate: String? = null

        if (dnsForwarding) {
            dnsForwarder = DnsForwarder(this, *dnsServers.toTypedArray())
            dnsForwarder?.start()
            // Set only alongside the DNS forwarder. It becomes the --dnsgw argument further down.
            gate = "172.16.0.1:5502"
        }

        val session = TunnelSession(this, descriptor, local, remote, gate, dnsForwarding)
        tunnelSession = session
        session.errorCallback = { log: String -> logger.log(log) }
        val scope = session.scope

        val nativeLibraryDir = applicationInfo.nativeLibraryDir
        // The forwarder is a native executable shipped in the library directory and run as a
        // separate process with these arguments.
        val exec = File(nativeLibraryDir, "libtun2socks5.so").absolutePath
        val socks = File(applicationContext.filesDir, "sock_path")
        val mtu = 0x5dc
        val args = arrayListOf(
            exec,
            "--netif-ipaddr", "172.16.0.2",
            "--netif-netmask", "255.255.255.0",

            "--socks-server-addr", local,
            "--tunmtu", mtu.toString(),
            "--sock", socks.absolutePath,

            "--loglevel", "3"
        )

        if (dnsForwarding) {
            args.add("--udpgw-transparent-dns")
        }

        if (remote != null) {
            args.add("--udpgw-remote-server-addr")
            args.add(remote)
        }

        if (gate != null) {
            args.add("--dnsgw")
            args.add(gate)
        }

        try {
            val process = ProcessBuilder(args)
                .redirectErrorStream(true).start()
            // Stored on the session before the coroutines start, so stopTunnel can destroy it even
            // if setup fails afterwards.
            session.process = process

            if (process != null) {
                scope.launch { processWatcher(session, process) }
            }

            scope.launch { dnsRelayLoop(session) }
        } catch (e: Exception) {
            session.errorCallback?.invoke("Error starting process: ${e.message}")

            e.printStackTrace()
            // Without its forwarder the interface would carry nothing: it is closed and the
            // start fails.
            stopTunnel()
            throw e
        }
    }

    override fun onCreate() {
        super.onCreate()

        // A soft reference, so stopVpn finds the service only while the instance has not been
        // collected.
        VpnServiceManager.contextRef = SoftReference(this)

        // Permits network and disk access on the main thread. This covers, for example, the
        // InetAddress.getByName lookups in openTunInterface.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock with no timeout, held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuataNix:tag")
        wakeLock?.acquire()
    }

    override fun onDestroy() {
        super.onDestroy()

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1663)
        stopForeground(true)

        VpnServiceManager.notificationBuilder = null

        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
        }
    }

    override fun onRevoke() {
        stopVpn()
    }

    private val networkRequest by lazy {
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build()
    }

    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * The same lazy instance is passed to requestNetwork and to unregisterNetworkCallback;
     * unregistering needs the identical object.
     */
    private val networkCallback by lazy {
        VpnNetworkCallback(this)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // After START_STICKY the system may restart the service with a null intent. A null action
        // is not the stop action, so it takes the start branch.
        if (intent?.action == "STOP_VPN_SERVICE") {
            stopVpn()
            return START_NOT_STICKY
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    connectivityManager.requestNetwork(networkRequest, networkCallback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            VpnServiceManager.startTunnel()
        }

        return START_STICKY
    }

    fun stopVpn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Throws if the callback was never registered, for instance on an early stop. That
                // case is caught so the rest of the teardown still runs.
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Cleared before stopTunnel so that an openTunInterface still in progress sees null and
        // closes its own descriptor.
        serverProfile = null
        stopTunnel()

        val callbacks = VpnServiceManager.contextRef?.get()
        if (callbacks != null) {
            val service = callbacks as DtVpnService
            val log = VpnServiceManager.logger

            log.log("LBL_STATE_STOPPING")
            MessageType.MSG_STATE_STOPPING.send(service, "")

            /* stop ping */
            val profile = VpnServiceManager.serverProfile
            // The ping checker is stopped only when the shared profile enabled it.
            if (profile != null && profile.usePingCheck) {
                log.log("LBL_PING_STOPPED")
                VpnServiceManager.pinger.stop()
            }

            /* proxy profiles: invoke the stop hook */
            if (VpnServiceManager.serverProfile is ProxyProfile) {
                try {
                    // invoke(null) calls the reflected stopMethod with no receiver.
                    ProcessHooks.stopMethod.invoke(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            VpnServiceManager.serverProfile = null
            VpnServiceManager.connected = false

            val stateHolder = VpnServiceManager.vpnStateHolder
            stateHolder?.connectionProfile = null
            stateHolder?.connectionStats = null
            if (stateHolder != null) {
                stateHolder.state = ServiceState.STOPPED
                // Clears the stored profile and stats and marks the holder STOPPED before handing
                // it to a background task.
                Thread(TaskRunnable(12, stateHolder)).start()
            }
            VpnServiceManager.vpnStateHolder = null

            VpnServiceManager.workerThread?.interrupt()

            Thread(TaskRunnable(22, service)).start()
            VpnServiceManager.vpnStateReceiver?.let {
                // runCatching absorbs the exception raised when the receiver is no longer
                // registered.
                runCatching { service.unregisterReceiver(it) }

                VpnServiceManager.vpnStateReceiver = null
            }
        }

        // Runs whether or not the service reference was still reachable, so the service always
        // asks to stop.
        stopSelf()
    }

    companion object {
        const val defaultFlags: Int = 0x0
    }
}
