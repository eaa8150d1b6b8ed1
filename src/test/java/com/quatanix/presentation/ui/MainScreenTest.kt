package com.quatanix.presentation.ui

import account.UserAccount
import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.core.content.getSystemService
import app.config.LiveEvent
import backend.BackendServer
import com.quatanix.R
import com.velrifen.service.app
import com.velrifen.service.keys
import com.velrifen.service.waitFor
import model.ConfigMap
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
    private val backend = BackendServer().also { useBackend(it) }
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val vpn = screen.getVpnModel()
    private val configs = screen.getConfigViewModel()

    @After
    fun stop() = backend.close()

    private fun <T> post(data: androidx.lifecycle.MutableLiveData<LiveEvent<T>>, content: T? = null) {
        data.value = LiveEvent(content)
        waitFor { true }
    }

    private fun started() = shadowOf(app).nextStartedActivity

    private fun shown() = texts(screen.findViewById<View>(R.id.fragment_container))

    @Test
    fun startShowsTheLayoutTheConfigPicks() {
        waitFor { screen.getConfigModel().configMap.value?.get("APP_WEB_VIEW") != null && shown().isNotEmpty() }
        println("Main screen: " + texts(screen.window.decorView).joinToString(" | ")) // README: Run
        assertEquals(listOf("DISCONNECTED", "Conectar"), shown())
        assertEquals(0, keys().first())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        assertTrue(configs.categoriesLiveData.value != null && configs.itemNamesLiveData.value != null)
        // The web panel needs the WebView feature too; without it, the native layout stays.
        screen.getConfigModel().configMap.value = ConfigMap(mapOf("APP_LAYOUT_WEBVIEW_ENABLED" to true))
        waitFor { true }
        assertEquals(listOf("DISCONNECTED", "Conectar"), shown())
        assertNull(screen.webViewBinding)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        screen.getConfigModel().configMap.value = ConfigMap(mapOf("APP_LAYOUT_WEBVIEW_ENABLED" to true))
        val panel = screen.webViewBinding!!
        assertSame(panel.root, screen.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
        assertSame(vpn, panel.vpnModel)
        assertSame(screen.dialogHelper.value, panel.dialogHelper)
    }

    @Test
    fun theButtonConnectsAfterTheConsentAndStops() {
        waitFor { shown().isNotEmpty() }
        val button = screen.findViewById<ViewGroup>(R.id.fragment_container)!!.let { (it.getChildAt(0) as ViewGroup).getChildAt(1) }
        val consent = Intent("consent")
        ShadowVpnService.setPrepareResult(consent)
        button.performClick()
        assertEquals(true, vpn.pendingConnection.value)
        assertSame(consent, shadowOf(screen).nextStartedActivityForResult.intent)
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null)
        assertEquals("Nenhuma configuração selecionada", ShadowToast.getTextOfLatestToast())
        vpn.setState("CONNECTED")
        assertEquals(listOf("CONNECTED", "Parar"), shown())
        button.performClick()
        assertEquals(10, keys().last())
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
        assertFalse(limiter.isShowing)
        post(vpn.authFailedEvent)
        assertEquals(app.getString(R.string.auth_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        post(vpn.closeEvent)
        vpn.closeEvent.value = vpn.closeEvent.value
        waitFor { true }
        assertEquals(1, keys().count { it == 10 })
    }

    @Test
    fun screensOpenFromTheirEvents() {
        waitFor { screen.getConfigModel().configMap.value != null }
        started()
        post(vpn.webViewEvent)
        started().let { assertEquals(WebViewActivity::class.java.name, it.component?.className); assertNull(it.getStringExtra("URL")) }
        post(vpn.openUrlEvent, "http://localhost/help")
        assertEquals("http://localhost/help", started().getStringExtra("URL"))
        vpn.assistEnabled.value = true
        post(vpn.airplaneModePrompt, true)
        assertTrue(started().let { it.action == Settings.ACTION_AIRPLANE_MODE_SETTINGS && it.getBooleanExtra("AIRPLANE_MODE", false) })
        vpn.assistEnabled.value = false
        post(vpn.airplaneModePrompt, true)
        assertNotNull(screen.getConfigModel().flyModeEvent.value)
        assertNull(started())
        post(vpn.batteryOptimizationEvent)
        assertEquals("package:com.quatanix", started().dataString)
        shadowOf(app.getSystemService<PowerManager>()).setIgnoringBatteryOptimizations("com.quatanix", true)
        post(vpn.batteryOptimizationEvent)
        assertNull(started())
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(3)
        post(vpn.apnSettingsEvent)
        assertEquals(3, started().getIntExtra("sub_id", 0))
        post(vpn.roamingSettingsEvent)
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, started().action)
        post(vpn.radioInfoEvent)
        assertEquals("com.android.phone.settings.RadioInfo", started().component?.className)
        shadowOf(app).checkActivities(true)
        post(vpn.roamingSettingsEvent)
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configClickUserNavigationAndReloads() {
        waitFor { screen.getAppModel().stringsLiveData.value?.get("LBL_CONFIG_UPDATED") != null && configs.toastLiveData.value != null }
        post(vpn.authenticationEvent, "u1")
        assertEquals("u1", UserAccount.userId)
        configs.applyConfigId(2)
        waitFor { true }
        assertFalse(configs.dialogLiveData.value!!.hasBeenHandled)
        vpn.pendingConnection.value = true
        configs.applyConfigId(2)
        waitFor { true }
        assertTrue(configs.dialogLiveData.value!!.hasBeenHandled && vpn.pendingConnection.hasObservers())
        assertEquals("config_click config_id=2 config_mode=V2RAY config_name=V2Ray user_id=u1",
            ShadowLog.getLogsForTag("FirebaseAnalytics").single().msg)
        post(vpn.navigationEvent, "https://localhost/news")
        started().let { assertEquals(Intent.ACTION_VIEW to "https://localhost/news", it.action to it.dataString) }
        val requests = keys().count { it == 0 }
        post(vpn.refreshEvent)
        assertEquals(requests + 1, keys().count { it == 0 })
        configs.categoriesLiveData.value = null
        configs.categoryNamesLiveData.value = emptyList()
        post(vpn.notifyEvent)
        assertEquals(listOf("Edge 1", "Edge 2"), configs.categoryNamesLiveData.value)
        assertEquals(2, configs.categoriesLiveData.value?.size)
    }
}
