package app.config

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import model.ConfigMap

/** The app's remote settings (APP_* keys), shared by the screens and the VPN model. */
class ConfigModel : ViewModel() {
    @JvmField
    val configMap = MutableLiveData<ConfigMap>()
}
