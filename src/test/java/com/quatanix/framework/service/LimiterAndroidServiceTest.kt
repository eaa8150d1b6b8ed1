/*
 * Runs LimiterAndroidService for three users against a local BackendServer and checks which ones
 * it stops. alice keeps the VPN, while bob and carol each post a session event and leave keys 10
 * and 18 among the keys() values. For alice the test then starts a DNSTT VPN and sends the stop
 * state, after which the limiter stops itself.
 */
package com.quatanix.framework.service

import account.UserAccount
import android.provider.Settings
import app.config.VpnModel
import backend.BackendServer
import com.velrifen.service.*
import message.MessageType
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LimiterAndroidServiceTest {
    private val backend = BackendServer()

    @After
    fun tearDown() = backend.close()

    @Test
    fun anAccountOverItsLimitOrExpiredStopsTheVpnAndRaisesTheNoticeAndTheLimiterEndsWithTheVpn() {
        // Points the backend_url binding at the local server, so the limiter's account check
        // reaches it.
        loadKoinModules(module { single(named("backend_url")) { backend.baseUrl() } })
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "phone-1")
        val model = GlobalContext.get().get<VpnModel>()
        for ((user, stops) in listOf("alice" to false, "bob" to true, "carol" to true)) {
            // Broadcasts and the session event are reset for each user, so every check sees only
            // that user's run.
            shadowOf(app).clearBroadcastIntents()
            model.sessionEvent.value = null
            UserAccount.userId = user
            val service = Robolectric.buildService(LimiterAndroidService::class.java).create().startCommand(0, 1)
            // The account log line for the current user shows the check finished before the
            // outcome is asserted.
            waitFor { logs().any { it.startsWith("LBL_ACCOUNT $user") } }
            if (stops) waitFor { model.sessionEvent.value != null }
            // The user name is the failure message, and the filter keeps only keys 10 and 18,
            // which appear exactly when the account stops.
            assertEquals(user, if (stops) listOf(10, 18) else emptyList<Int>(), keys().filter { it == 10 || it == 18 })
            if (!stops) { // the limiter ends with the VPN
                VpnServiceManager.start(app, connectJson("SSH_DNSTT", "dns.test", 53))
                MessageType.MSG_STATE_STOP.send(app)
                waitFor { shadowOf(service.get()).isStoppedBySelf }
            }
            service.destroy()
        }
    }
}
