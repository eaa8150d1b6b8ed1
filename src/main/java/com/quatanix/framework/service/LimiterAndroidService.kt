package com.quatanix.framework.service

import account.UserAccount
import account.UserInfo
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.bridge.TypedHolder
import com.google.android.gms.internal.measurement.I1_2
import com.quatanix.R
import device.DeviceFingerprint
import logging.AppLogger
import message.MessageType
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import kotlin.concurrent.thread

/**
 * The connection limiter, started with a connection when the app's APP_CONNECTION_LIMITER setting is
 * on: while it runs it checks the connected user's account with the backend each minute. An account
 * over its connection limit or expired stops the VPN and raises the limiter notice (MSG_SESSION); a
 * check that fails is logged and made again next time. It ends when the VPN stops.
 */
class LimiterAndroidService : Service() {
    private val logger = AppLogger()
    private var worker: Thread? = null

    private lateinit var stopReceiver: BroadcastReceiver

    override fun onCreate() {
        super.onCreate()
        // The limiter ends when the VPN stops (in any mode, MSG_STATE_STOPPED).
        stopReceiver = MessageType.MSG_STATE_STOPPED.receive(this) { stopSelf() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel("QUATANIX_ID", "QuataNix", NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(2, NotificationCompat.Builder(this, "QUATANIX_ID").setSmallIcon(R.drawable.ic_notification_circle).build())
        if (!state) {
            state = true
            worker = thread {
                try {
                    while (state && check()) Thread.sleep(60_000)
                } catch (e: InterruptedException) {
                    return@thread
                }
                state = false
            }
        }
        return START_STICKY
    }

    /** Checks the account once; false once the account has stopped the VPN. */
    private fun check(): Boolean {
        val user = try {
            checkAccount(this)
        } catch (e: RuntimeException) {
            logger.log("LBL_ACCOUNT_CHECK_FAILED", e.message)
            return true
        }
        logger.log("LBL_ACCOUNT", user.username, user.countConnections, user.limitConnections, user.expirationDays)
        if (user.countConnections <= user.limitConnections && user.expirationDays >= 0) return true
        MessageType.MSG_STATE_STOP.send(this)
        MessageType.MSG_SESSION.send(this)
        stopSelf()
        return false
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        state = false
        worker?.interrupt()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** Whether the checks are running. */
        @Volatile @JvmStatic var state = false

        /** The signed-in user's account as the backend (the backend_url setting) reports it. */
        fun checkAccount(context: Context): UserInfo {
            val base = GlobalContext.get().get<String>(named("backend_url")).removeSuffix("/")
            return TypedHolder(30, I1_2()).checkAccount(base, UserAccount.userId, DeviceFingerprint.of(context))
        }
    }
}
