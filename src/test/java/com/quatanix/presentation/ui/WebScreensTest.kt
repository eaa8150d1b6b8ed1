package com.quatanix.presentation.ui

import account.UserInfo
import activity.AppWebViewClient
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.ActionBar
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.config.ConfigModel
import app.config.ErrorMessage
import app.config.ErrorModel
import app.config.LiveEvent
import app.config.VpnModel
import app.webview.WebViewBinding
import api.BackendClient
import backend.BackendServer
import chrome.AppWebChromeClient
import com.velrifen.service.app
import com.velrifen.service.waitFor
import config.ProfileCredentials
import model.ConfigMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebScreensTest {
    private val backend = BackendServer().also { useBackend(it) }
    private val configModel get() = GlobalContext.get().get<ConfigModel>()

    @After
    fun stop() = backend.close()

    private fun screen(url: String?, state: Bundle? = null) = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("URL", url)
    ).let { if (state == null) it.setup() else it.setup(state) }

    @Test
    fun webViewScreenShowsItsPageAndGoesBackInItsHistory() {
        val screen = screen("http://localhost/help")
        val activity = screen.get()
        val webView = activity.binding.webView
        assertEquals("http://localhost/help", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) { assertTrue(javaScriptEnabled && domStorageEnabled && saveFormData) }
        assertTrue(shadowOf(webView).webViewClient is AppWebViewClient && shadowOf(webView).webChromeClient is AppWebChromeClient)
        assertNotEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        shadowOf(webView).setCanGoBack(true)
        activity.binding.toolbar.children.filterIsInstance<ImageButton>().single().performClick()
        activity.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // The history comes back in a new screen, which then loads no config page over it.
        shadowOf(webView).pushEntryToHistory("http://localhost/help")
        val state = Bundle().also { screen.saveInstanceState(it) }
        configModel.configMap.value = ConfigMap(mapOf("APP_WEB_VIEW" to "http://localhost/panel"))
        val again = screen(null, state).get().binding.webView
        assertEquals("http://localhost/help", again.copyBackForwardList().currentItem?.url)
        assertEquals("http://localhost/help", shadowOf(again).lastLoadedUrl)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        screen.destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun webViewScreenWithoutAUrlShowsTheConfigPage() {
        val webView = screen(null).get().binding.webView
        assertNull(shadowOf(webView).lastLoadedUrl)
        configModel.configMap.value = ConfigMap(mapOf("APP_WEB_VIEW" to "http://localhost/panel"))
        assertEquals("http://localhost/panel", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aLayoutWithoutTheWebViewFailsNamingIt() {
        val screen = Robolectric.buildActivity(WebViewActivity::class.java)
        screen.get().layoutInflater.factory2 = object : LayoutInflater.Factory2 {
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet) =
                if (name == "WebView") View(context) else null
            override fun onCreateView(name: String, context: Context, attrs: AttributeSet) = null
        }
        val error = assertThrows(NullPointerException::class.java) { screen.create() }
        assertEquals("Missing required view with ID: com.quatanix:id/webView", error.message)
    }

    @Test
    fun webPanelCallsThePageAsTheModelsChange() {
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        val vpn = VpnModel(app, configModel, { null }, { ProfileCredentials(null, null) }, BackendClient(backend.baseUrl()))
        vpn.setState("CONNECTED")
        configModel.configMap.value = ConfigMap(mapOf("APP_LAYOUT_WEBVIEW" to "<p>panel</p>"))
        val koin = GlobalContext.get()
        val scripts = RecordingWebView.scripts.apply { clear() }
        val binding = WebViewBinding.inflate(LayoutInflater.from(app)).apply {
            appModel = koin.get(); this.configModel = koin.get(); vpnModel = vpn; configViewModel = koin.get()
            dialogHelper = ErrorModel(); lifecycleOwner = owner
        }
        waitFor { scripts.isNotEmpty() }
        val page = shadowOf(binding.webView)
        assertEquals("<p>panel</p>", page.lastLoadDataWithBaseURL.data)
        assertSame(vpn, page.getJavascriptInterface("vpnModel"))
        val state = listOf(js("dtVpnStateListener('CONNECTED')"), js("DtVpnStateEvent('CONNECTED')"))
        assertEquals(listOf(js("dtConfigClickListener()"), js("DtNewDefaultConfigEvent()")) + state, scripts)

        scripts.clear()
        vpn.checkUserStartedEvent.value = LiveEvent(null)
        vpn.dialogEvent.value = LiveEvent(ErrorMessage("T", "C"))
        vpn.newLogEvent.value = LiveEvent(null)
        vpn.errorToastEvent.value = LiveEvent("it's \"x\" \\ y")
        vpn.successToastEvent.value = LiveEvent("ok")
        vpn.connectedEvent.value = LiveEvent(null)
        vpn.disconnectedEvent.value = LiveEvent(null)
        waitFor { scripts.size == 14 }
        val error = "'it\\'s \"x\" \\\\ y'"
        assertEquals(listOf(
            "dtCheckUserStartedListener()", "DtCheckUserStartedEvent()", "dtMessageErrorListener('{\"content\": \"C\", \"title\": \"T\"}')",
            "DtMessageErrorEvent('{\"content\": \"C\", \"title\": \"T\"}')", "dtOnNewLogListener()", "DtNewLogEvent()",
            "dtShowErrorToastListener($error)", "DtErrorToastEvent($error)", "dtShowSuccessToastListener('ok')", "DtSuccessToastEvent('ok')",
            "dtVpnStartedSuccessListener()", "DtVpnStartedSuccessEvent()", "dtVpnStoppedSuccessListener()", "DtVpnStoppedSuccessEvent()"
        ).map(::js), scripts)

        // A handled event delivered again reaches the page no more; the state is sent on each change.
        scripts.clear()
        vpn.errorToastEvent.value = vpn.errorToastEvent.value
        vpn.checkUserModelEvent.value = LiveEvent(UserInfo("ana", 3, 12, "31/01/2025", 5))
        vpn.setState("DISCONNECTED")
        waitFor { scripts.size == 4 }
        val user = JSONObject(scripts[0].substringAfter("('").substringBefore("')").replace("\\\\", "\\"))
        assertEquals(listOf("ana", "03", "12", "31/01/2025", "05"),
            listOf("username", "count_connections", "limit_connections", "expiration_date", "expiration_days").map(user::getString))
        assertEquals(js("dtVpnStateListener('DISCONNECTED')"), scripts[2])
    }
}
