package app.config

import account.UserInfo
import api.BackendClient
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.vpn.VpnStateReceiver
import config.CredentialsRepository
import config.ProfileRepository
import device.DeviceFingerprint
import lastseen.LastSeenUpdater
import logging.AppLogger
import model.ConfigMap

/**
 * The VPN's state and events for the screens. Its VpnStateReceiver turns the service's broadcasts
 * into them for as long as the model lives.
 */
class VpnModel(
    app: Application,
    private val configModel: ConfigModel,
    @JvmField val profileRepository: ProfileRepository,
    @JvmField val credentialsRepository: CredentialsRepository,
    @JvmField val backend: BackendClient,
) : AndroidViewModel(app) {
    @JvmField val vpnState = MutableLiveData<String>()
    @JvmField val logMessages = MutableLiveData<String>()
    @JvmField val contentFlag = MutableLiveData<Boolean>()
    @JvmField val pendingConnection = MutableLiveData<Boolean?>()
    @JvmField val assistEnabled = MutableLiveData<Boolean?>()
    @JvmField val airplaneModeAccess = MutableLiveData<Boolean>()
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
    @JvmField val errorToastEvent = MutableLiveData<LiveEvent<String>>()
    @JvmField val successToastEvent = MutableLiveData<LiveEvent<String>>()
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

    /** Turns airplane mode on and off again, so the mobile network reconnects. */
    fun toggleAirplaneMode() {
        for (on in intArrayOf(1, 0)) {
            Settings.Global.putInt(getAppContext().contentResolver, Settings.Global.AIRPLANE_MODE_ON, on)
        }
    }

    override fun onCleared() {
        getAppContext().unregisterReceiver(receiver)
    }
}
