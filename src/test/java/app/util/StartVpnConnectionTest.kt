/*
 * Drives AppHelpers.startVpnConnection through the app's Koin-provided MMKV store and settings
 * model, and checks what each outcome leaves behind: toasts, log lines, the built server profile,
 * started services, the user id and the unique work that was enqueued. Each test writes a one-item
 * config list and the current id into the store, optionally replaces the settings map, then
 * starts. ShadowWorkManager records work requests in a shared list that setUp clears, so each test
 * sees only its own. The request test checks the JSON handed to the tunnel starters and what their
 * parser rejects, and the screen test connects and stops every mode through the main screen's
 * buttons.
 */
package app.util

import account.UserAccount
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.view.children
import androidx.work.Configuration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.config.ConfigModel
import app.log.LogRepository
import app.text.AppUtils
import app.tunnel.TunnelRequest
import com.quatanix.R
import com.quatanix.presentation.ui.MainActivity
import com.quatanix.presentation.ui.texts
import com.hysteria.service.HysteriaService
import com.quatanix.framework.service.LimiterAndroidService
import com.tencent.mmkv.MMKV
import com.velrifen.service.*
import config.HysteriaConfig
import model.Config
import model.ConfigMap
import de.blinkt.openvpn.models.ConfigModelFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import profile.SshDirectProfile
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Records WorkManager's unique-work enqueue (running it would open its SQLite database). */
@Implements(WorkManager::class)
class ShadowWorkManager {
    /**
     * Records the request as "name policy SimpleWorkerClass", for example "FcmTokenSyncWorker
     * REPLACE FcmTokenSyncWorker", and returns null, so callers get no Operation back.
     */
    @Implementation
    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, work: OneTimeWorkRequest): Operation? {
        enqueued += "$name $policy ${work.workSpec.workerClassName.substringAfterLast('.')}"
        return null
    }

    /**
     * Shared by every shadow instance and never cleared here; setUp empties it before each test.
     */
    companion object { val enqueued = ArrayList<String>() }
}

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [ShadowWorkManager::class])
class StartVpnConnectionTest {
    /**
     * Looked up through Koin on every access, so it always reads the store of the current test's
     * application.
     */
    private val store get() = GlobalContext.get().get<MMKV>()
    private val log get() = GlobalContext.get().get<LogRepository>().lines

    /**
     * Builds one config object; extra is spliced in after tls_version, so it must begin with a
     * comma, as in item(2, "V2RAY", ",\"auth\":{...}").
     */
    private fun item(id: Int, mode: String, extra: String = "") = """{"id":$id,"name":"C$id","mode":"$mode",
        "auth":{"username":"","password":""},"dns_server":{"dns1":"127.0.0.53","dns2":"127.0.0.54"},
        "server":{"host":"127.0.0.1","port":2222},"proxy":{"host":"127.0.0.1","port":8080},
        "config_payload":{"payload":"GET / HTTP/1.1","sni":"example.com"},"udp_ports":[7300],"tls_version":"TLSv1.3"$extra}"""

    /**
     * Makes item the only config and copies its "id" value into current_config_id as a string; the
     * !! fails if item has no id field.
     */
    private fun select(item: String) {
        store.encode("config", "[$item]")
        store.encode("current_config_id", Regex("\"id\":(\\d+)").find(item)!!.groupValues[1])
    }

    /**
     * The default empty settings map leaves every feature flag unset, so only the flags a test
     * passes switch on the limiter or the ping check.
     */
    private fun connect(item: String, settings: Map<String, Any> = emptyMap()) {
        select(item)
        GlobalContext.get().get<ConfigModel>().configMap.value = ConfigMap(settings)
        AppHelpers.startVpnConnection(app)
    }

    @Before
    fun setUp() {
        resetVpn()
        // A null prepare result means VPN consent counts as already given; the first test swaps in
        // an Intent to get the not-prepared path.
        ShadowVpnService.setPrepareResult(null)
        ShadowWorkManager.enqueued.clear()
        // The task executor drops every task, so nothing queued through WorkManager runs during
        // the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setTaskExecutor {}.build())
        // Two CDN entries: the SSH test expects "CDN: 2" in the log and both addresses in the
        // profile.
        store.encode("cdns", """[{"name":"a","address":"10.0.0.1"},{"name":"b","address":"10.0.0.2"}]""")
    }

    @Test
    fun eachMissingPieceShowsItsMessageAndNothingStarts() {
        // The no-selection toast takes its text from the stored texts map, so overriding
        // LBL_CONFIG_NOT_SELECTED changes what is shown.
        store.encode("texts", """{"LBL_CONFIG_NOT_SELECTED":"Choose a server"}""")
        AppHelpers.startVpnConnection(app)
        assertEquals("Choose a server", ShadowToast.getTextOfLatestToast())
        connect(item(1, "SSH_DIRECT"))
        assertEquals("Nome de usuário inválido", ShadowToast.getTextOfLatestToast())
        store.encode("username", "alice")
        connect(item(1, "SSH_DIRECT"))
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast())
        connect(item(2, "V2RAY", ""","auth":{"uuid":"not-a-uuid"}"""))
        assertEquals("UUID inválido", ShadowToast.getTextOfLatestToast())
        store.encode("password", "pw")
        ShadowVpnService.setPrepareResult(Intent())
        connect(item(1, "SSH_DIRECT"))
        assertEquals("VPN não preparada", ShadowToast.getTextOfLatestToast())
        // None of the refused starts launched a service or wrote a log line.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(log.isEmpty())
    }

    @Test
    fun sshStartTakesTheDefaultsLogsTheConfigAndStartsTheLimiter() {
        store.encode("username", "alice")
        store.encode("password", "pw")
        // This line must be gone afterwards, which shows a start clears the previous log.
        log.add("old line")
        connect(item(1, "SSH_DIRECT"), mapOf("APP_CONNECTION_LIMITER" to true, "APP_PING_SERVICE_ENABLED" to true))
        assertEquals("<b>➤ CDN:  2</b>", log[0])
        // The mode is shown with its underscore replaced by a space, "SSH_DIRECT" becoming "SSH
        // DIRECT".
        assertTrue(log[1], log[1].startsWith("<b>➤ Config:<br>├─ \uD83C\uDD94 ID: 1<br>") && log[1].contains("Mode: SSH DIRECT<br>"))
        assertEquals(2, log.size)
        val profile = VpnServiceManager.serverProfile as SshDirectProfile
        assertEquals(listOf("alice", "pw", listOf("10.0.0.1", "10.0.0.2"), true), listOf(profile.username, profile.password, profile.cdns, profile.usePingCheck))
        assertEquals(DtVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The limiter service starts only because APP_CONNECTION_LIMITER is true in the settings
        // passed above.
        assertEquals(LimiterAndroidService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("alice", UserAccount.userId)
        // Device registration uses KEEP, so an already queued registration stays, while the token
        // sync uses REPLACE, so a newer request supersedes the old one.
        assertEquals(listOf("DeviceRegistrationWorker KEEP DeviceRegistrationWorker", "FcmTokenSyncWorker REPLACE FcmTokenSyncWorker"),
            ShadowWorkManager.enqueued)
    }

    @Test
    fun theRequestIsTheJsonTheStartersParse() {
        val config = Config.parseList(JSONArray("[${item(4, "OVPN_SSL", ""","config_openvpn":"remote x 1194"""")}]"))[0]
        assertEquals("""{"config":{"name":"C4","mode":"OVPN_SSL","auth":{"username":"","password":""},""" +
            """"dns_server":{"dns1":"127.0.0.53","dns2":"127.0.0.54"},"server":{"host":"127.0.0.1","port":2222},""" +
            """"proxy":{"host":"127.0.0.1","port":8080},"config_payload":{"payload":"GET \/ HTTP\/1.1","sni":"example.com"},""" +
            """"udp_ports":[7300],"tls_version":"TLSv1.3","config_openvpn":"remote x 1194"},"cdns":["10.0.0.1"],"ping":true}""",
            TunnelRequest(config, listOf("10.0.0.1"), true).toJson())
        val json = JSONObject(TunnelRequest(config, listOf(), true).toJson())
        json.getJSONObject("config").put("mode", "V2RAY")
        // The OpenVPN factory accepts only its own modes, so relabelling the config as V2RAY is
        // rejected with the mode in the message.
        assertEquals("Invalid mode: V2RAY", assertThrows(IllegalArgumentException::class.java) { ConfigModelFactory.create("$json") }.message)
        json.getJSONObject("config").remove("proxy")
        // Removing proxy makes the factory's parse fail with JSONException, so the proxy block is
        // required there.
        assertThrows(JSONException::class.java) { ConfigModelFactory.create("$json") }
    }

    /** Taps the screen's button that shows [text]. */
    private fun tap(view: View, text: String): Boolean =
        if (view is ViewGroup) view.children.any { tap(it, text) } else (view as? Button)?.takeIf { "${it.text}" == text }?.performClick() == true

    @Test
    fun eachModeConnectsFromTheScreenAndStopsAndAnUnknownModeThrows() {
        store.encode("username", "alice")
        store.encode("password", "pw")
        val lib = Files.createTempDirectory("lib")
        // The Hysteria service runs the file named libhysteria_v2.so from the native library
        // directory, so the link makes it run the executable at stubs/bin/hysteria.
        Files.createSymbolicLink(lib.resolve("libhysteria_v2.so"), File("stubs/bin/hysteria").absoluteFile.toPath())
        app.applicationInfo.nativeLibraryDir = "$lib"
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = screen.findViewById<View>(R.id.fragment_container)!!
        for (config in listOf(item(2, "V2RAY", ""","auth":{"uuid":"${java.util.UUID.randomUUID()}"},"config_v2ray":"{\"outbounds\":[{}]}""""),
            item(4, "OVPN_SSL", ""","config_openvpn":"remote x 1194""""), item(3, "HYSTERIA", ""","hysteria":{"version":2,"obfs":"o","up_mbps":10}"""),
            item(6, "SSH_DNSTT"))) {
            select(config)
            // waitFor repeats the tap until the Connect button exists and its click goes through.
            waitFor { tap(view, "Conectar") }
            if ("HYSTERIA" in config) {
                val intent = shadowOf(app).nextStartedService
                // The recorded start intent is replayed into a service built here, so the Hysteria
                // client process actually launches.
                val hysteria = Robolectric.buildService(HysteriaService::class.java, intent).create().startCommand(0, 1)
                val first = AppUtils.hysteriaProcess
                val c = intent.getSerializableExtra("config") as HysteriaConfig
                assertEquals(listOf("127.0.0.1:2222", "pw", 2, "o", 10L, "example.com"), listOf(c.server, c.password, c.version, c.obfs, c.upMbps, c.sni))
                AppHelpers.startVpnConnection(screen) // a second Connect leaves one client
                hysteria.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
                // The first process ends within five seconds while the current one is alive, so a
                // second Connect leaves a single client running.
                assertTrue(first.waitFor(5, TimeUnit.SECONDS) && AppUtils.hysteriaProcess.isAlive)
            }
            // The first two texts on screen are the state label and the button, which reads
            // "Parar" while connected and "Conectar" once stopped.
            waitFor { texts(view).take(2) == listOf("CONNECTED", "Parar") }
            if ("DNSTT" in config) AppHelpers.startVpnConnection(screen) // already running: reported, not thrown
            tap(view, "Parar")
            waitFor { texts(view).take(2) == listOf("DISCONNECTED", "Conectar") }
        }
        // Log lines reach the screen as broadcasts carrying a "content" extra, so they are
        // collected from every broadcast sent during the loop.
        val logs = shadowOf(app).broadcastIntents.mapNotNull { it.getStringExtra("content") }
        assertTrue(logs.containsAll(listOf("V2Ray: 1 outbound(s)", "OpenVPN: C4 (SslConfigModel) via 127.0.0.1:8080", "DNSTT client stopped")))
        assertTrue(logs.any { it.startsWith("Erro ao iniciar serviço") })
        // An unknown mode throws straight out of startVpnConnection, and no service was started
        // for it.
        val e = assertThrows(IllegalArgumentException::class.java) { connect(item(5, "NOPE")) }
        assertEquals("Unknown mode: NOPE", e.message)
        assertNull(shadowOf(app).nextStartedService)
    }
}
