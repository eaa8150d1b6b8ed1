package app.mainactivity.callbacks

import androidx.lifecycle.Observer
import app.util.AppHelpers
import com.quatanix.presentation.ui.MainActivity

/**
 * Kind 0, on the VPN's pendingConnection after a config click: once the connection that was pending
 * has settled, it connects again, now with the config chosen meanwhile, and stops watching.
 */
class MainActivityObserver(private val kind: Int, private val activity: MainActivity) : Observer<Boolean?> {
    override fun onChanged(value: Boolean?) {
        if (value == true) return
        activity.getVpnModel().pendingConnection.removeObserver(this)
        AppHelpers.startVpnConnection(activity)
    }
}
