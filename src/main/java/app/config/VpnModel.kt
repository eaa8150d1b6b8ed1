package app.config

import account.UserInfo
import api.BackendClient
import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.JavascriptInterface
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.log.LogRepository
import app.vpn.VpnStateReceiver
import com.quatanix.framework.service.LimiterAndroidService
import config.CredentialsRepository
import config.ProfileRepository
import device.DeviceFingerprint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lastseen.LastSeenUpdater
import logging.AppLogger
import message.MessageType
import model.ConfigMap
import org.koin.core.context.GlobalContext
import util.FlowUtils

/**
 * The VPN's state and events for the screens. Its VpnStateReceiver turns the service's broadcasts
 * into them for as long as the model lives. The web panel's page calls the methods marked
 * @JavascriptInterface (on a background thread): they post, and the screen carries them out.
 */
class VpnModel(
    app: Application,
    private val configModel: ConfigModel,
    @JvmField val profileRepository: ProfileRepository,
    @JvmField val credentialsRepository: CredentialsRepository,
    @JvmField val backend: BackendClient,
    @JvmField val logRepository: LogRepository = GlobalContext.get().get(),
) : AndroidViewModel(app) {
    @JvmField val vpnState = MutableLiveData("DISCONNECTED")
    @JvmField val logMessages = MutableLiveData<String>()
    @JvmField val contentFlag = MutableLiveData<Boolean>()
    @JvmField val pendingConnection = MutableLiveData<Boolean?>()
    // Whether this app is the device's assistant, and whether it may write the airplane-mode setting.
    @JvmField val assistEnabled = MutableLiveData<Boolean?>(
        ComponentName.unflattenFromString(Settings.Secure.getString(app.contentResolver, "assistant") ?: "")?.packageName == app.packageName
    )
    @JvmField val airplaneModeAccess = MutableLiveData(
        ContextCompat.checkSelfPermission(app, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED
    )
    @JvmField val airplaneModePrompt = MutableLiveData<LiveEvent<Boolean>>()
    @JvmField val dialogEvent = MutableLiveData<LiveEvent<ErrorMessage>>()
    @JvmField val connectingDialog = MutableLiveData<LiveEvent<Any>>()
    @JvmField val errorDialog = MutableLiveData<LiveEvent<Any>>()
    @JvmField val connectedEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val disconnectedEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val authFailedEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val sessionEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val refreshEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val reloadEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val updateEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val notifyEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val closeEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val newLogEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val checkUserStartedEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val checkUserModelEvent = MutableLiveData<LiveEvent<UserInfo>>()
    // The screen's requests (from the web panel's page or the native UI) that MainActivity carries
    // out: the signed-in user's id, a link to follow, the web view, system screens, a URL to show.
    @JvmField val authenticationEvent = MutableLiveData<LiveEvent<String>>()
    @JvmField val navigationEvent = MutableLiveData<LiveEvent<String>>()
    @JvmField val webViewEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val batteryOptimizationEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val apnSettingsEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val roamingSettingsEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val radioInfoEvent = MutableLiveData<LiveEvent<Any>>()
    @JvmField val openUrlEvent = MutableLiveData<LiveEvent<String>>()
    // The page's Connect, which MainActivity carries out as its own button's.
    @JvmField val connectEvent = MutableLiveData<LiveEvent<Any>>()

    @JvmField val preferences: SharedPreferences = app.getSharedPreferences("vpn", Context.MODE_PRIVATE)
    @JvmField val logger = AppLogger()
    @JvmField val lastSeenUpdater = LastSeenUpdater(viewModelScope, backend, DeviceFingerprint.of(app))

    private val receiver = VpnStateReceiver(this)

    init {
        ContextCompat.registerReceiver(app, receiver, IntentFilter("DT_ACTION_SERVICE"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun setState(state: String) {
        vpnState.value = state
    }

    fun getAppContext(): Context = getApplication()

    /** The app's remote settings (empty until they are loaded). */
    fun getConfig(): ConfigMap = configModel.configMap.value ?: ConfigMap(emptyMap())

    /** The connection asked for is made: nothing is pending any more. */
    fun afterConnected() {
        pendingConnection.value = false
    }

    /** The start asked for ended without connecting: it is settled as well (no start pending stays null). */
    fun afterStopped() {
        if (pendingConnection.value == true) pendingConnection.value = false
    }

    /** Turns airplane mode on and off again, so the mobile network reconnects. */
    fun toggleAirplaneMode() {
        for (on in intArrayOf(1, 0)) {
            Settings.Global.putInt(getAppContext().contentResolver, Settings.Global.AIRPLANE_MODE_ON, on)
        }
    }

    @JavascriptInterface
    fun connect() = FlowUtils.emit(null, connectEvent)

    @JavascriptInterface
    fun stop() = MessageType.MSG_STATE_STOP.send(getAppContext())

    @JavascriptInterface
    fun authenticate(userId: String) = FlowUtils.emit(userId, authenticationEvent)

    @JavascriptInterface
    fun navigate(link: String) = FlowUtils.emit(link, navigationEvent)

    @JavascriptInterface
    fun openWebView() = FlowUtils.emit(null, webViewEvent)

    @JavascriptInterface
    fun requestBatteryOptimization() = FlowUtils.emit(null, batteryOptimizationEvent)

    @JavascriptInterface
    fun openApnSettings() = FlowUtils.emit(null, apnSettingsEvent)

    @JavascriptInterface
    fun openRoamingSettings() = FlowUtils.emit(null, roamingSettingsEvent)

    @JavascriptInterface
    fun openRadioInfo() = FlowUtils.emit(null, radioInfoEvent)

    @JavascriptInterface
    fun openUrl(url: String) = FlowUtils.emit(url, openUrlEvent)

    /** The session log, then the service's log lines. */
    @JavascriptInterface
    fun getLog() = logRepository.text()

    /** Checks the user's account at the backend (off the main thread); a failure shows as the dialog. */
    @JavascriptInterface
    fun checkUser() {
        FlowUtils.emit(null, checkUserStartedEvent)
        viewModelScope.launch(Dispatchers.IO) {
            try {
                FlowUtils.emit(LimiterAndroidService.checkAccount(getAppContext()), checkUserModelEvent)
            } catch (e: RuntimeException) {
                FlowUtils.emit(ErrorMessage(null, e.message), dialogEvent)
            }
        }
    }

    override fun onCleared() {
        getAppContext().unregisterReceiver(receiver)
    }
}
