package com.quatanix.framework.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The connection limiter, started with a connection when the app's APP_CONNECTION_LIMITER setting is on. */
class LimiterAndroidService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
