/*
 * Builds MainActivity against a local BackendServer and checks the main screen as its view models
 * drive it: the layout chosen from the settings, connecting with consent and config clicks,
 * dialogs, activities opened from events, notices and reloads, and the airplane-mode toggle.
 * Events are posted as LiveEvent values on the screen's models and effects are read from
 * Robolectric shadows: toasts, dialogs, started activities and logs. The screen is built lazily,
 * after the backend is installed, and child indexes of the main layout identify the button, the
 * log and the config radios.
 */
package com.quatanix.presentation.ui

import account.UserAccount
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.children
import androidx.core.content.getSystemService
import app.config.LiveEvent
import backend.BackendServer
import com.quatanix.R
import com.tencent.mmkv.MMKV
import com.velrifen.service.app
import com.velrifen.service.keys
import com.velrifen.service.waitFor
import message.MessageType
import model.ConfigMap
import org.koin.core.context.GlobalContext
import java.util.UUID
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Installed when the test instance is created, before the lazy screen first builds the
     * activity.
     */
    private val backend = BackendServer().also { useBackend(it) }
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val vpn by lazy { screen.getVpnModel() }
    private val configs by lazy { screen.getConfigViewModel() }

    @After
    fun stop() = backend.close()

    /**
     * Each call wraps content in a new LiveEvent; re-setting the same event object, as the dialog
     * test does, does not show it again.
     */
    private fun <T> post(data: androidx.lifecycle.MutableLiveData<LiveEvent<T>>, content: T? = null) {
        data.value = LiveEvent(content)
        waitFor { true }
    }

    private fun page(call: () -> Unit) {
        fromPage(call)
        waitFor { true }
    }

    /**
     * Robolectric removes the activity it returns, so calling this also discards a pending start,
     * as the screen test does first.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * The first child of the fragment container; its child 1 is the connect button, 2 the log text
     * and 3 the radio group.
     */
    private fun main() = screen.findViewById<ViewGroup>(R.id.fragment_container)!!.getChildAt(0) as ViewGroup

    private fun radios() = (main().getChildAt(3) as ViewGroup).children.map { it as RadioButton }.toList()

    private fun shown() = texts(screen.findViewById<View>(R.id.fragment_container))

    @Test
    fun startShowsTheLayoutTheConfigPicks() {
        val settings = screen.getConfigModel().configMap
        // Six texts appear only once the layout is built from settings that include APP_WEB_VIEW.
        waitFor { settings.value?.get("APP_WEB_VIEW") != null && shown().size == 6 }
        println("Main screen: " + texts(screen.window.decorView).filter { it.isNotEmpty() }.joinToString(" | ")) // README: Run
        val native = listOf("DISCONNECTED", "Conectar", "", "SSH Direct", "V2Ray", "Hysteria")
        assertEquals(native, shown())
        assertEquals(0, keys().first())
        // Notification permission is the only permission the start asks for.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        assertTrue(configs.categoriesLiveData.value != null && configs.configItemsLiveData.value != null)
        // The web panel needs the WebView feature too; without it, the native layout stays.
        val web = ConfigMap(mapOf("APP_LAYOUT_WEBVIEW_ENABLED" to true))
        settings.value = web
        waitFor { true }
        assertEquals(native, shown())
        assertNull(screen.webViewBinding)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        settings.value = web
        // Setting the same settings again, now with the feature on, builds the panel.
        val panel = screen.webViewBinding!!
        assertSame(panel.root, screen.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
        assertSame(vpn, panel.vpnModel)
        assertSame(screen.dialogHelper.value, panel.dialogHelper)
        // A reload replaces the panel; the one it replaced is told no more.
        waitFor { true }
        settings.value = web
        waitFor { true }
        vpn.setState("CONNECTING")
        waitFor { true }
        // The replaced panel's last script still reports DISCONNECTED, while only the current
        // panel receives CONNECTING.
        assertEquals(js("DtVpnStateEvent('DISCONNECTED')"), shadowOf(panel.webView).lastEvaluatedJavascript)
        assertEquals(js("DtVpnStateEvent('CONNECTING')"), shadowOf(screen.webViewBinding!!.webView).lastEvaluatedJavascript)
    }

    @Test
    fun aChosenConfigConnectsAfterTheConsentAndAConfigClickReconnects() {
        waitFor { radios().size == 3 && configs.toastLiveData.value?.hasBeenHandled == true }
        val button = main().getChildAt(1)
        // The consent first (Robolectric's default), then a Connect refused for an invalid user
        // (SSH Direct has none) leaves nothing pending.
        radios()[0].performClick()
        button.performClick()
        ShadowVpnService.setPrepareResult(null)
        // Returning RESULT_OK for the consent activity retries the connect, which now fails
        // validation because SSH Direct has no username.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("Nome de usuário inválido", ShadowToast.getTextOfLatestToast())
        assertNull(vpn.pendingConnection.value)
        GlobalContext.get().get<MMKV>().apply { encode("username", "ana"); encode("password", "pw"); encode("uuid", UUID(1, 2).toString()) }
        radios()[1].performClick()
        assertTrue(radios()[1].isChecked)
        // Choosing a config while nothing is pending attaches no observer to pendingConnection.
        assertFalse(vpn.pendingConnection.hasObservers())
        button.performClick()
        // The V2Ray start fails (no outbound) and settles: a config click after it attaches nothing.
        waitFor { vpn.pendingConnection.value == false }
        assertEquals("ana", UserAccount.userId)
        val log = main().getChildAt(2) as TextView
        // The log shows the chosen config and ends with the V2Ray start error, since the config
        // has no outbound.
        assertTrue(log.text.contains("Name: V2Ray") && log.text.endsWith("V2Ray: no outbound in the configuration"))
        radios()[2].performClick()
        assertFalse(vpn.pendingConnection.hasObservers())
        // A config click logs one analytics event carrying the config's id, mode and name and the
        // current user id.
        assertEquals("config_click config_id=3 config_mode=HYSTERIA config_name=Hysteria user_id=ana",
            ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg)
        // Chosen while the Hysteria start is pending, V2Ray starts once that one fails.
        button.performClick()
        radios()[1].performClick()
        // The failed state ends the pending Hysteria start, which lets the V2Ray choice made
        // meanwhile start.
        MessageType.MSG_STATE_FAILED.send(app)
        waitFor { vpn.getLog().contains("Name: V2Ray") }
        assertFalse(vpn.pendingConnection.hasObservers())
    }

    @Test
    fun dialogsShowOnceAndANullOneDismisses() {
        post(vpn.sessionEvent)
        val limiter = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("LIMITER", shadowOf(limiter).title)
        vpn.sessionEvent.value = vpn.sessionEvent.value
        waitFor { true }
        assertSame(limiter, ShadowAlertDialog.getLatestAlertDialog())
        post(vpn.errorDialog)
        // Null error content dismisses the dialog on screen instead of showing a new one.
        assertFalse(limiter.isShowing)
        post(vpn.authFailedEvent)
        assertEquals(app.getString(R.string.auth_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        post(vpn.closeEvent)
        vpn.closeEvent.value = vpn.closeEvent.value
        waitFor { true }
        // The same close event set twice produces key 10 only once.
        assertEquals(1, keys().count { it == 10 })
    }

    @Test
    fun screensOpenFromTheirEvents() {
        waitFor { screen.getConfigModel().configMap.value != null && configs.toastLiveData.value?.hasBeenHandled == true }
        started()
        page { vpn.openWebView() }
        // The web screen opened without a URL gets no URL extra, unlike openUrl below.
        started().let { assertEquals(WebViewActivity::class.java.name, it.component?.className); assertNull(it.getStringExtra("URL")) }
        page { vpn.openUrl("http://localhost/help") }
        assertEquals("http://localhost/help", started().getStringExtra("URL"))
        post(vpn.airplaneModePrompt, true)
        assertNotNull(screen.getConfigModel().flyModeEvent.value)
        // The airplane-mode prompt forwards to the config model's fly-mode event instead of
        // starting an activity.
        assertNull(started())
        page { vpn.requestBatteryOptimization() }
        assertEquals("package:com.quatanix", started().dataString)
        shadowOf(app.getSystemService<PowerManager>()).setIgnoringBatteryOptimizations("com.quatanix", true)
        // Once the app ignores battery optimizations, the event opens nothing.
        post(vpn.batteryOptimizationEvent)
        assertNull(started())
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3)
        page { vpn.openApnSettings() }
        // The APN settings intent carries the default data subscription id, 3 here.
        assertEquals(3, started().getIntExtra("sub_id", 0))
        page { vpn.openRoamingSettings() }
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, started().action)
        page { vpn.openRadioInfo() }
        assertEquals("com.android.phone.settings.RadioInfo", started().component?.className)
        // From here, an intent that no activity resolves fails to start, so the roaming event
        // shows its action as a toast instead.
        shadowOf(app).checkActivities(true)
        post(vpn.roamingSettingsEvent)
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noticeUserNavigationAndReloads() {
        waitFor { screen.getAppModel().stringsLiveData.value?.get("LBL_CONFIG_UPDATED") != null && configs.toastLiveData.value != null }
        post(configs.toastLiveData, "LBL_CONFIG_UPDATED")
        assertEquals("Configurações atualizadas", ShadowToast.getTextOfLatestToast())
        // Authenticating from the page sets the user id the other tests read.
        page { vpn.authenticate("u1") }
        assertEquals("u1", UserAccount.userId)
        page { vpn.navigate("https://localhost/news") }
        started().let { assertEquals(Intent.ACTION_VIEW to "https://localhost/news", it.action to it.dataString) }
        val requests = keys().count { it == 0 }
        post(vpn.refreshEvent)
        // A refresh event adds exactly one key-0 entry.
        assertEquals(requests + 1, keys().count { it == 0 })
        configs.categoriesLiveData.value = null
        configs.cdnNamesLiveData.value = emptyList()
        post(vpn.notifyEvent)
        // The names and categories were cleared just above, so these values show the notify event
        // reloaded both.
        assertEquals(listOf("Edge 1", "Edge 2"), configs.cdnNamesLiveData.value)
        assertEquals(2, configs.categoriesLiveData.value?.size)
    }

    @Test
    fun airplaneModeTogglesWithAccessAndShowsWithTheAssistant() {
        Settings.Secure.putString(app.contentResolver, "assistant", "com.quatanix/.Assist")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        waitFor { screen.getConfigModel().configMap.value != null }
        // The message is only acted on when APP_AIRPLANE_MODE is on in the settings.
        screen.getConfigModel().configMap.value = ConfigMap(mapOf("APP_AIRPLANE_MODE" to true))
        MessageType.MSG_AIRPLANE_MODE.send(app)
        waitFor { true }
        assertNull(vpn.airplaneModePrompt.value)
        post(vpn.airplaneModePrompt, true)
        assertTrue(started().let { it.action == Settings.ACTION_AIRPLANE_MODE_SETTINGS && it.getBooleanExtra("AIRPLANE_MODE", false) })
    }
}
