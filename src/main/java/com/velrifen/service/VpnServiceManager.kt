/*
 * Starts a tunnel from a JSON request, either inside the module loaded through ProcessHooks or in
 * the DtVpnService foreground service, and keeps the foreground notification in step with the
 * connection state. start parses the request into a ServerProfile kept in serverProfile, then
 * takes one of the two paths. For the service path, the service must first store itself in
 * contextRef, because startTunnel and updateNotification both cast that reference to DtVpnService
 * and return early once it is cleared. startTunnel swaps out the old VpnStateHolder and worker
 * thread for new ones built from serverProfile. Both it and other callers refresh the notification
 * from the shared state string.
 */
package com.velrifen.service

import bridge.CallbackInvocationHandler
import bridge.ProcessHooks
import events.ConnectionListener
import events.ServiceState
import events.SessionEventHandler
import hooks.ContextCallback
import logging.AppLogger
import message.MessageType
import messages.MessageHandler
import network.NetworkRequestFactory
import profile.ProxyProfile
import profile.ServerProfile
import profile.SshDirectProfile
import profile.SshProxyProfile
import profile.SslDirectProfile
import profile.SslProxyProfile
import support.ServiceHelper
import tasks.TaskRunnable
import tunnel.VpnStateHolder
import util.JsonArrays
import app.vpn.VpnServiceCallbacks
import app.vpn.VpnStateReceiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.trilead.ssh2.Connection

import java.lang.ref.SoftReference
import java.lang.reflect.Proxy
import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

object VpnServiceManager {
    /**
     * Created once by updateNotification and reused, so its title and reconnect action keep the
     * values from the first call.
     */
    @JvmField
    var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Registered at most once by startTunnel; a non-null value means it is already registered on
     * the service.
     */
    @JvmField
    var vpnStateReceiver: VpnStateReceiver? = null
    /**
     * Soft, so the reference can be cleared under memory pressure, after which startTunnel and
     * updateNotification silently do nothing.
     */
    @JvmField
    var contextRef: SoftReference<VpnServiceCallbacks>? = null
    @JvmField
    var vpnStateHolder: VpnStateHolder? = null
    /**
     * The worker from the last startTunnel call, interrupted when a new one is started.
     */
    @JvmField
    var workerThread: Thread? = null
    /**
     * Prepared by startTunnel just before each new worker thread starts.
     */
    @JvmField
    val pinger = ServiceHelper()
    @JvmField
    val logger = AppLogger()

    /** The app's context while the DNSTT module runs (it runs without DtVpnService). */
    @JvmField
    var moduleContext: Context? = null

    @JvmField
    var serverProfile: ServerProfile? = null
    /**
     * Read by updateNotification to pick the label, icon and chronometer; startTunnel sets
     * "CONNECTING".
     */
    @JvmField
    var state: String = "DISCONNECTED"
    @JvmField
    var connected: Boolean = true

    @JvmStatic
    @Throws(JSONException::class)
    fun start(context: Context, config: String) {
        // Any missing key or wrong type in the request or in the chosen mode's fields throws
        // JSONException out of start, before serverProfile is assigned.
        val request = JSONObject(config)
        val configObj = request.getJSONObject("config")
        // Copies the "cdns" array into a list of strings, so a non-string entry is coerced or
        // fails here rather than later.
        val cdnList = request.getJSONArray("cdns").let { arr -> (0 until arr.length()).map { arr.getString(it) } }
        val ping = request.getBoolean("ping")
        val auth = configObj.getJSONObject("auth")
        val dnsServer = configObj.getJSONObject("dns_server")
        val server = configObj.getJSONObject("server")
        val mode = configObj.getString("mode")
        val payloadObj = configObj.getJSONObject("config_payload")

        // Each mode needs its own keys: SSH modes read "payload", SSL modes read "sni" and
        // "tls_version", proxy modes also need a "proxy" object, and SSH_DNSTT reads neither
        // payload nor proxy. An unknown mode throws IllegalArgumentException and leaves the
        // previous serverProfile in place.
        serverProfile = when (mode) {
            "SSH_DIRECT" -> SshDirectProfile(
                name = configObj.getString("name"),
                host = server.getString("host"),
                port = server.getInt("port"),
                username = auth.getString("username"),
                password = auth.getString("password"),
                dns1 = dnsServer.getString("dns1"),
                dns2 = dnsServer.getString("dns2"),
                usePingCheck = ping,
                cdns = ArrayList(cdnList),
                udpCustom = JsonArrays.toArrayList(configObj.getJSONArray("udp_ports")),
                payload = payloadObj.getString("payload")
            )

            "SSH_PROXY" -> {
                val proxy = configObj.getJSONObject("proxy")
                SshProxyProfile(
                    name = configObj.getString("name"),
                    host = server.getString("host"),
                    port = server.getInt("port"),
                    username = auth.getString("username"),
                    password = auth.getString("password"),
                    dns1 = dnsServer.getString("dns1"),
                    dns2 = dnsServer.getString("dns2"),
                    usePingCheck = ping,
                    cdns = ArrayList(cdnList),
                    udpCustom = JsonArrays.toArrayList(configObj.getJSONArray("udp_ports")),
                    payload = payloadObj.getString("payload"),
                    proxyHost = proxy.getString("host"),
                    proxyPort = proxy.getInt("port")
                )
            }

            "SSL_DIRECT" -> SslDirectProfile(
                name = configObj.getString("name"),
                host = server.getString("host"),
                port = server.getInt("port"),
                username = auth.getString("username"),
                password = auth.getString("password"),
                dns1 = dnsServer.getString("dns1"),
                dns2 = dnsServer.getString("dns2"),
                usePingCheck = ping,
                cdns = ArrayList(cdnList),
                udpCustom = JsonArrays.toArrayList(configObj.getJSONArray("udp_ports")),
                sni = payloadObj.getString("sni"),
                tlsVersion = configObj.getString("tls_version")
            )

            "SSL_PROXY" -> {
                val proxy = configObj.getJSONObject("proxy")
                SslProxyProfile(
                    name = configObj.getString("name"),
                    host = server.getString("host"),
                    port = server.getInt("port"),
                    username = auth.getString("username"),
                    password = auth.getString("password"),
                    dns1 = dnsServer.getString("dns1"),
                    dns2 = dnsServer.getString("dns2"),
                    usePingCheck = ping,
                    cdns = ArrayList(cdnList),
                    udpCustom = JsonArrays.toArrayList(configObj.getJSONArray("udp_ports")),
                    sni = payloadObj.getString("sni"),
                    tlsVersion = configObj.getString("tls_version"),
                    proxyHost = proxy.getString("host"),
                    proxyPort = proxy.getInt("port"),
                    proxyPayload = payloadObj.getString("payload")
                )
            }
            "SSH_DNSTT" -> ProxyProfile(
                name = configObj.getString("name"),
                host = server.getString("host"),
                port = server.getInt("port"),
                username = auth.getString("username"),
                password = auth.getString("password"),
                dns1 = dnsServer.getString("dns1"),
                dns2 = dnsServer.getString("dns2"),
                usePingCheck = ping,
                cdns = ArrayList(cdnList),
                udpCustom = JsonArrays.toArrayList(configObj.getJSONArray("udp_ports"))
            )
            else -> throw IllegalArgumentException("Invalid mode: $mode")
        }

        // The SSH_DNSTT branch builds a ProxyProfile, so that mode takes this path and never
        // starts DtVpnService.
        if (serverProfile is ProxyProfile) {
            // The DNSTT service is started reflectively; the callback interface is implemented through a dynamic proxy.
            val args = arrayOfNulls<Any>(3)
            // The start method receives the context, the raw config string and the proxied
            // callback, in that order.
            args[0] = context
            args[1] = config
            val callback = ContextCallback(context, 2)
            val messageHandler = MessageHandler(9)
            val interfaces = arrayOf(ProcessHooks.callbackInterface)
            // Every call made on the callback interface is routed to CallbackInvocationHandler,
            // which holds the ContextCallback and MessageHandler built above.
            args[2] = Proxy.newProxyInstance(
                interfaces[0].classLoader,
                interfaces,
                CallbackInvocationHandler(callback, messageHandler)
            )
            // Without DtVpnService, the module's log goes out through the app's context, and the
            // app's stop message reaches the module's stop hook here.
            val app = context.applicationContext
            moduleContext = app
            try {
                ProcessHooks.startMethod.invoke(null, *args)
                // The block unregisters its own receiver first, so it runs for a single stop
                // message. It then calls the module's stop hook and clears moduleContext.
                MessageType.MSG_STATE_STOP.receive(app) {
                    app.unregisterReceiver(this)
                    ProcessHooks.stopMethod.invoke(null)
                    moduleContext = null
                    TaskRunnable(22, app).run()
                }
            } catch (e: Exception) {
                // Catches failures from the reflective call, including errors thrown inside the
                // module, and reports them through the same MessageHandler instead of letting them
                // escape start.
                messageHandler.onMessage("Erro ao iniciar serviço: " + e.message)
                e.printStackTrace()
            }
        } else {
            val intent = Intent(context, DtVpnService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later a service started this way must call startForeground soon
                // after; updateNotification does that.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun startTunnel() {

        // Returns without effect unless the service has stored itself in contextRef and the
        // reference is still live.
        val callbacks = contextRef?.get() ?: return

        if (vpnStateReceiver == null) {
            vpnStateReceiver = VpnStateReceiver(contextRef)
            val filter = IntentFilter("DT_ACTION_SERVICE")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // On Android 14 and later a receiver registered at runtime must be marked exported
                // or not; here only the app's own broadcasts can reach it.
                ContextCompat.registerReceiver(callbacks as DtVpnService, vpnStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } else {
                (callbacks as DtVpnService).registerReceiver(vpnStateReceiver, filter)
            }
        }

        // The state and notification are updated before serverProfile is checked, so a missing
        // profile leaves the notification showing "CONNECTING".
        state = "CONNECTING"
        updateNotification()

        // The previous holder is marked STOPPED and given to a TaskRunnable on its own thread, so
        // this call does not wait for it.
        vpnStateHolder?.apply {
            state = ServiceState.STOPPED
            Thread(TaskRunnable(12, this)).start()
        }

        val profile = serverProfile ?: return
        // The new holder gets the service, the shared logger, the profile, a session from the
        // profile and a Connection to the profile's host and port. Both session handlers and the
        // connection monitor point back to the holder.
        vpnStateHolder = VpnStateHolder().apply {
            this.context = callbacks
            this.logger = VpnServiceManager.logger
            this.connectionProfile = profile
            val session = profile.createSession()
            this.sshBackgroundSession = session
            val connection = Connection(
                profile.host,
                profile.port,
            )
            this.connection = connection
            state = ServiceState.STOPPED
            session.eventHandler = SessionEventHandler(this)
            session.statusHandler = SessionEventHandler(this)
            val listener = ConnectionListener(this)
            // Registers the listener; the connection hands a copy of its listener list to its transport.
            connection.addConnectionMonitor(listener)
        }
        // The !! cannot fail here because vpnStateHolder was assigned just above.
        vpnStateHolder!!.apply {
            dnsClient = NetworkRequestFactory(6)
            qualityChecker = NetworkRequestFactory(7)
        }

        // Interrupt only asks the old worker to stop and does not wait, so it can still be running
        // when the new worker starts.
        workerThread?.interrupt()
        // Runs before the new worker starts so the worker sees a prepared pinger.
        pinger.prepare()

        val workerTask = TaskRunnable(21, callbacks)
        workerThread = Thread(workerTask).apply { start() }
    }

    @JvmStatic
    fun updateNotification() {
        // The service is the owner of the foreground notification, so this returns early when no
        // service is registered.
        val callbacks = contextRef?.get() ?: return
        val service = callbacks as DtVpnService
        var channelId = ""


        // The channel is created on every call. Creating a channel whose id already exists does
        // not add a second one. Below Android O the channel id stays empty and is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("QUATANIX_ID", "QuataNix", NotificationManager.IMPORTANCE_LOW)
            val context = contextRef?.get() as DtVpnService?
            val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            channelId = "QUATANIX_ID"
        }

        // The title comes from serverProfile only here, so a profile loaded later does not change
        // the title of the cached builder.
        if (notificationBuilder == null) {
            NotificationCompat.Builder(service, channelId).apply {
                setContentTitle(serverProfile?.name)
                setPriority(NotificationCompat.PRIORITY_MAX)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setOnlyAlertOnce(true)
                notificationBuilder = this
                // The reconnect action restarts DtVpnService; FLAG_CANCEL_CURRENT replaces any
                // earlier pending intent with the same request code.
                val context = contextRef?.get() as DtVpnService?
                val serviceIntent = PendingIntent.getService(
                    context,
                    0,
                    Intent(context, DtVpnService::class.java),
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val actionLabel = context?.getString(R.string.reconnect)
                addAction(R.drawable.ic_reconnect, actionLabel, serviceIntent)
            }
        }

        // The content intent is rebuilt on each call and opens the main activity in a fresh task.
        val intent = Intent()
        intent.setClassName(service, "com.quatanix.presentation.ui.MainActivity")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        notificationBuilder?.setContentIntent(PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE))

        // This local shadows the connected property. Only the local value drives the icon and the
        // chronometer.
        val connected = state == "CONNECTED"
        notificationBuilder?.apply {
            // A state missing from the map gives null text. For example, "AUTH_ERROR" shows its
            // label with the server_out icon and no chronometer.
            setContentText(
                mapOf(
                    "CONNECTED" to "CONECTADO",
                    "DISCONNECTED" to "DESCONECTADO",
                    "AUTH_ERROR" to "FALHA NA AUTENTICAÇÃO",
                    "CONNECTING" to "CONECTANDO..."
                )[state]
            )
            setSmallIcon(if (connected) R.drawable.ic_notification_circle else R.drawable.server_out)
            setUsesChronometer(connected)
            setOngoing(true)
            // The time is reset on each call, so while connected the chronometer counts from the
            // latest update, not from when the connection was made.
            setWhen(System.currentTimeMillis())
        }

        notificationBuilder?.build()?.let {
            // Calling this again with the same id 1663 replaces the shown notification. The
            // special-use type is passed only on Android 14 and later; older versions get 0.
            ServiceCompat.startForeground(service, 1663, it, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0)
        }
    }
}
