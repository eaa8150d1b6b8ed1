/*
 * Drives VpnModel by sending MessageType messages and checks the state, dialogs and events each
 * one produces. The model is built by hand from the Koin ConfigModel, two lambdas supplying the
 * selected profile's and the server's ProfileCredentials, and a BackendClient for a local
 * BackendServer. The server's users/device-1 record shows what the connected sequence sends.
 * Feature switches come from ConfigModel.configMap, which tests set before sending. Some checks
 * pick MessageType.entries by ordinal, so they depend on the enum's order.
 */
package app.config

import android.provider.Settings
import api.BackendClient
import backend.BackendServer
import com.velrifen.service.app
import com.velrifen.service.waitFor
import config.Profile
import config.ProfileCredentials
import message.MessageType
import model.ConfigMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VpnModelTest {
    private lateinit var configModel: ConfigModel
    private lateinit var backend: BackendServer
    private lateinit var model: VpnModel

    @Before
    fun setUp() {
        backend = BackendServer()
        configModel = KoinJavaComponent.get(ConfigModel::class.java)
        // Fixes the device id so the model's record on the backend is users/device-1, which
        // device() reads.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        model = VpnModel(app, configModel, { Profile(ProfileCredentials(null, "alice")) }, { ProfileCredentials("bob", null) }, BackendClient(backend.baseUrl()))
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Tests assert on the model right after send returns, so the message must have been handled by
     * then.
     */
    private fun send(type: MessageType, content: String = "") {
        type.send(app, content)
        waitFor { true }
    }

    /**
     * Any failure, such as no record yet for the device, yields an empty object, so the waitFor
     * polls below keep retrying.
     */
    private fun device() = try {
        JSONObject(URL(backend.baseUrl() + "users/device-1").readText())
    } catch (e: Exception) {
        JSONObject()
    }

    @Test
    fun connectedMessageRunsTheConnectedSequence() {
        // Turns on the last-seen updater and the alert sound for this run.
        configModel.configMap.value = ConfigMap(mapOf("APP_UPDATE_LAST_SEEN_ENABLED" to true, "APP_ALERT_SOUND_ENABLED" to true))
        // Set so the test can see the CONNECTED message clear it.
        model.pendingConnection.value = true
        send(MessageType.MSG_STATE_CONNECTED)
        assertNotNull(model.connectingDialog.value)
        assertNotNull(model.errorDialog.value)
        assertNotNull(model.connectedEvent.value)
        assertEquals("CONNECTED", model.vpnState.value)
        assertEquals(false, model.pendingConnection.value)
        // Bob's name: the selected profile has only a login, the server's credentials a username.
        waitFor { device().optString("username") == "bob" && device().has("lastSeen") }
        // The username sent to the server is also saved in preferences.
        waitFor { model.preferences.getString("CURRENT_USERNAME_SAVE_IN_SERVER", null) == "bob" }
        // Captured before stopping because the stop clears lastSeenUpdater.job.
        val job = model.lastSeenUpdater.job!!
        send(MessageType.MSG_STATE_STOPPED)
        assertNotNull(model.disconnectedEvent.value)
        assertEquals("DISCONNECTED", model.vpnState.value)
        // Stopping both cancels the captured job and drops the reference.
        assertFalse(job.isActive)
        assertNull(model.lastSeenUpdater.job)
    }

    @Test
    fun messagesSetTheStateAndTheEvents() {
        // Keys are MessageType ordinals; AUTH_FAILED is sent last, so its event is checked after
        // the loop.
        val states = mapOf(2 to "CONNECTED", 4 to "CONNECTING", 7 to "AUTH", 11 to "STOPPING", 14 to "NO_NETWORK", 9 to "AUTH_FAILED")
        for ((key, state) in states) {
            send(MessageType.entries[key])
            assertEquals(state, model.vpnState.value)
        }
        assertNotNull(model.authFailedEvent.value)
        send(MessageType.MSG_LOG, "a line")
        assertEquals("a line", model.logMessages.value)
        send(MessageType.MSG_FLAG, "1")
        assertEquals(true, model.contentFlag.value)
        // These six events pair with ordinals 18 to 23 in this order.
        val events = with(model) { listOf(sessionEvent, refreshEvent, reloadEvent, updateEvent, notifyEvent, closeEvent) }
        for ((i, event) in events.withIndex()) {
            send(MessageType.entries[18 + i])
            assertNotNull(event.value)
        }
    }

    @Test
    fun airplaneModeMessagePromptsUntilTheTimeout() {
        // Enables the airplane-mode prompt with a timeout of 1.
        configModel.configMap.value = ConfigMap(mapOf("APP_AIRPLANE_MODE" to true, "APP_AIRPLANE_MODE_TIMEOUT" to 1))
        send(MessageType.MSG_AIRPLANE_MODE)
        // The first prompt content is true.
        assertEquals(true, model.airplaneModePrompt.value!!.getContentIfNotHandled())
        // After the timeout a false prompt replaces it; polled until it arrives.
        waitFor { model.airplaneModePrompt.value?.getContentIfNotHandled() == false }
    }
}
