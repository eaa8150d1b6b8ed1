/*
 * Robolectric tests of two web surfaces: WebViewActivity, which loads the URL passed in its intent
 * or else the config's APP_WEB_VIEW page, and the web panel inside MainActivity, whose page gets
 * the VpnModel and ConfigViewModel as JavaScript interfaces. Model changes turn into scripts that
 * RecordingWebView stores in one static list, so each test clears that list before the step it
 * checks and then waits for a count. Page-side calls go through fromPage on a worker thread.
 * Koin's GlobalContext, the static script list and UserAccount.userId are shared between the
 * steps.
 */
package com.quatanix.presentation.ui

import activity.AppWebViewClient
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.ActionBar
import androidx.core.view.children
import account.UserAccount
import app.config.ConfigModel
import app.config.ConfigViewModel
import app.config.ErrorMessage
import app.config.LiveEvent
import app.config.VpnModel
import backend.BackendServer
import chrome.AppWebChromeClient
import com.velrifen.service.app
import com.velrifen.service.keys
import message.MessageType
import org.robolectric.shadows.ShadowVpnService
import com.velrifen.service.waitFor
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
    /**
     * Made per test instance and registered in Koin before any activity resolves its models, so
     * every model built in the test reads this backend's URLs; it is closed after each test.
     */
    private val backend = BackendServer().also { useBackend(it) }
    /**
     * A getter, so each read resolves the ConfigModel currently held by Koin instead of keeping
     * one instance.
     */
    private val configModel get() = GlobalContext.get().get<ConfigModel>()

    @After
    fun stop() = backend.close()

    /**
     * Returns the controller rather than the activity, so tests can save its state and destroy it
     * later; a null url leaves the extra unset in effect, and a state bundle makes setup restore
     * from it.
     */
    private fun screen(url: String?, state: Bundle? = null) = Robolectric.buildActivity(
        WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("URL", url)
    ).let { if (state == null) it.setup() else it.setup(state) }

    @Test
    fun webViewScreenShowsItsPageAndGoesBackInItsHistory() {
        val screen = screen("http://localhost/help")
        val activity = screen.get()
        val webView = activity.binding.webView
        // A given URL is loaded directly, without waiting for the config.
        assertEquals("http://localhost/help", shadowOf(webView).lastLoadedUrl)
        with(webView.settings) { assertTrue(javaScriptEnabled && domStorageEnabled && saveFormData) }
        assertTrue(shadowOf(webView).webViewClient is AppWebViewClient && shadowOf(webView).webChromeClient is AppWebChromeClient)
        assertNotEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        shadowOf(webView).setCanGoBack(true)
        // The toolbar's only ImageButton is the up button; it and the back press each call goBack
        // while canGoBack is true, which gives the 2 invocations below, and the screen stays open.
        activity.binding.toolbar.children.filterIsInstance<ImageButton>().single().performClick()
        activity.onBackPressed()
        assertEquals(2, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // The history comes back in a new screen, which then loads no config page over it.
        shadowOf(webView).pushEntryToHistory("http://localhost/help")
        // The state is saved before APP_WEB_VIEW is set, so the restored screen shows whether it
        // prefers its history over the config page.
        val state = Bundle().also { screen.saveInstanceState(it) }
        configModel.configMap.value = ConfigMap(mapOf("APP_WEB_VIEW" to "http://localhost/panel"))
        val again = screen(null, state).get().binding.webView
        assertEquals("http://localhost/help", again.copyBackForwardList().currentItem?.url)
        assertEquals("http://localhost/help", shadowOf(again).lastLoadedUrl)
        // With no history left, back finishes the activity instead of calling goBack.
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        screen.destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun webViewScreenWithoutAUrlShowsTheConfigPage() {
        // No URL and no APP_WEB_VIEW in the config yet, so nothing is loaded until the next line
        // sets the config map.
        val webView = screen(null).get().binding.webView
        assertNull(shadowOf(webView).lastLoadedUrl)
        configModel.configMap.value = ConfigMap(mapOf("APP_WEB_VIEW" to "http://localhost/panel"))
        assertEquals("http://localhost/panel", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aLayoutWithoutTheWebViewFailsNamingIt() {
        // Built but not yet created, so the factory below is in place before the layout is
        // inflated.
        val screen = Robolectric.buildActivity(WebViewActivity::class.java)
        screen.get().layoutInflater.factory2 = object : LayoutInflater.Factory2 {
            // The plain View is made without the attributes, so it carries no ID and the binding's
            // lookup for webView finds nothing.
            override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet) =
                if (name == "WebView") View(context) else null
            override fun onCreateView(name: String, context: Context, attrs: AttributeSet) = null
        }
        // create() inflates and binds; the binding fails with a NullPointerException that names
        // the missing ID.
        val error = assertThrows(NullPointerException::class.java) { screen.create() }
        assertEquals("Missing required view with ID: com.quatanix:id/webView", error.message)
    }

    /** The launcher screen with the web panel on, and the objects its page was given. */
    private fun panel(): Triple<MainActivity, VpnModel, ConfigViewModel> {
        // FEATURE_WEBVIEW is reported as present before the activity is built.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the config is loaded and the start-up toast has been handled, so that no
        // start-up script lands in the list cleared next.
        waitFor { configModel.configMap.value != null && screen.getConfigViewModel().toastLiveData.value?.hasBeenHandled == true }
        RecordingWebView.scripts.clear()
        // Turning the panel on with this HTML makes the screen load it and send its first scripts.
        configModel.configMap.value = ConfigMap(mapOf("APP_LAYOUT_WEBVIEW_ENABLED" to true, "APP_LAYOUT_WEBVIEW" to "<p>panel</p>"))
        waitFor { RecordingWebView.scripts.isNotEmpty() }
        val page = shadowOf(screen.webViewBinding!!.webView)
        assertEquals("<p>panel</p>", page.lastLoadDataWithBaseURL.data)
        // The interfaces are looked up by the names the page uses and cast back to the model
        // types.
        return Triple(screen, page.getJavascriptInterface("vpnModel") as VpnModel, page.getJavascriptInterface("configViewModel") as ConfigViewModel)
    }

    @Test
    fun webPanelCallsThePageAsTheModelsChange() {
        val (_, vpn, configs) = panel()
        val scripts = RecordingWebView.scripts
        val state = listOf(js("dtVpnStateListener('DISCONNECTED')"), js("DtVpnStateEvent('DISCONNECTED')"))
        // Each page call comes in two forms, a dt…Listener and a Dt…Event; the config calls come
        // first, then the DISCONNECTED state.
        assertEquals(listOf(js("dtConfigClickListener()"), js("DtNewDefaultConfigEvent()")) + state, scripts)

        scripts.clear()
        // waitFor { true } idles the main looper once, so the log broadcast is delivered before
        // the next events.
        MessageType.MSG_LOG.send(app, "a line")
        waitFor { true }
        configs.errorLiveData.value = LiveEvent("it's \"x\" \\ y")
        configs.toastLiveData.value = LiveEvent("ok")
        vpn.connectedEvent.value = LiveEvent(null)
        vpn.disconnectedEvent.value = LiveEvent(null)
        // Five events, each sent in both forms, give 10 scripts.
        waitFor { scripts.size == 10 }
        // Worked escaping: it's "x" \ y becomes 'it\'s "x" \\ y'; the single quote is escaped, the
        // backslash is doubled, and the double quotes stay as they are.
        val error = "'it\\'s \"x\" \\\\ y'"
        assertEquals(listOf("dtOnNewLogListener()", "DtNewLogEvent()",
            "dtShowErrorToastListener($error)", "DtErrorToastEvent($error)", "dtShowSuccessToastListener('ok')", "DtSuccessToastEvent('ok')",
            "dtVpnStartedSuccessListener()", "DtVpnStartedSuccessEvent()", "dtVpnStoppedSuccessListener()", "DtVpnStoppedSuccessEvent()"
        ).map(::js), scripts)
        assertEquals("a line", fromPage { vpn.getLog() })

        // A handled event delivered again reaches the page no more; the state is sent on each change.
        scripts.clear()
        // Setting the same, already handled event again sends nothing, so the 2 scripts awaited
        // next come only from the CONNECTING state.
        configs.errorLiveData.value = configs.errorLiveData.value
        vpn.setState("CONNECTING")
        waitFor { scripts.size == 2 }
        assertEquals(js("dtVpnStateListener('CONNECTING')"), scripts[0])
        vpn.dialogEvent.value = LiveEvent(ErrorMessage("t", "\"x\""))
        waitFor { scripts.size == 4 }
        // The dialog's ErrorMessage goes as JSON with content before title; its quotes are
        // JSON-escaped as \"x\" and then doubled to \\"x\\" for the JS string, and scripts[3] is
        // its Dt…Event form.
        assertEquals(js("""DtMessageErrorEvent('{"content": "\\"x\\"", "title": "t"}')"""), scripts[3])
    }

    @Test
    fun thePageChoosesAConfigConnectsStopsAndChecksTheUser() {
        val (screen, vpn, configs) = panel()
        assertEquals("""[{"id":1,"name":"SSH Direct","mode":"SSH_DIRECT","selected":false},{"id":2,"name":"V2Ray","mode":"V2RAY",""" +
            """"selected":false},{"id":3,"name":"Hysteria","mode":"HYSTERIA","selected":false}]""", fromPage { configs.getConfigs() })
        // Chooses by id; the selection shows up in configLiveData and in the next getConfigs()
        // result.
        fromPage { configs.chooseConfig(3) }
        waitFor { configs.configLiveData.value?.name == "Hysteria" }
        assertTrue(fromPage { configs.getConfigs() }.endsWith(""""HYSTERIA","selected":true}]"""))
        val consent = Intent("consent")
        // With a consent intent returned by prepare, connect() starts that intent for a result
        // from the screen instead of connecting.
        ShadowVpnService.setPrepareResult(consent)
        fromPage { vpn.connect() }
        waitFor { true }
        assertSame(consent, shadowOf(screen).nextStartedActivityForResult.intent)
        ShadowVpnService.setPrepareResult(null)
        fromPage { vpn.stop() }
        // stop() ends with key 10 as the last broadcast.
        assertEquals(10, keys().last())

        // Without a user the check fails: its message is the page's message error.
        val scripts = RecordingWebView.scripts.apply { clear() }
        UserAccount.userId = null
        // With userId null, the check sends its started event at index 1 and an error event at
        // index 3, whose content is the null-check message and whose title is "null".
        fromPage { vpn.checkUser() }
        waitFor { scripts.size == 4 }
        assertEquals(js("DtCheckUserStartedEvent()"), scripts[1])
        assertEquals(js("DtMessageErrorEvent('{\"content\": \"Parameter specified as non-null is null: username\", \"title\": \"null\"}')"), scripts[3])
        scripts.clear()
        fromPage { vpn.authenticate("alice") }
        waitFor { UserAccount.userId == "alice" }
        fromPage { vpn.checkUser() }
        waitFor { scripts.size == 4 }
        // The user JSON is taken from between (' and ') of the third script, and the JS backslash
        // doubling is undone before parsing.
        val user = JSONObject(scripts[2].substringAfter("('").substringBefore("')").replace("\\\\", "\\"))
        assertEquals(listOf("alice", "01", "02", "2099-12-31"),
            listOf("username", "count_connections", "limit_connections", "expiration_date").map(user::getString))
    }
}
