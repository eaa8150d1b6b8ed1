package app.config

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import configuration.RemoteConfigRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ConfigMap

/** The app's remote settings (APP_* keys), shared by the screens and the VPN model. */
class ConfigModel(private val remoteConfigRepository: RemoteConfigRepository, private val name: String) : ViewModel() {
    @JvmField
    val configMap = MutableLiveData<ConfigMap>()

    /** Posted when the VPN wants airplane mode toggled and the screen may not assist. */
    @JvmField
    val flyModeEvent = MutableLiveData<LiveEvent<Any>>()

    /** Loads the app's settings from the backend and publishes them; a failure leaves them as they were. */
    suspend fun fetchConfig() {
        try {
            configMap.value = withContext(Dispatchers.IO) { remoteConfigRepository.getSettings(name) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
