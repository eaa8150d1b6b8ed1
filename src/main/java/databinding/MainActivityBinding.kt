package databinding

import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.config.AppModel
import app.config.ConfigModel
import app.config.ConfigViewModel
import app.config.ErrorModel
import app.config.VpnModel
import com.quatanix.R

/** The native main layout (the container MainFragment goes in) and the models it is bound to. */
class MainActivityBinding(val root: View) {
    var appModel: AppModel? = null
    var configModel: ConfigModel? = null
    var vpnModel: VpnModel? = null
    var configViewModel: ConfigViewModel? = null
    var dialogHelper: ErrorModel? = null
    var lifecycleOwner: LifecycleOwner? = null

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = MainActivityBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
