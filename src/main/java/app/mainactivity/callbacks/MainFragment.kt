package app.mainactivity.callbacks

import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.AppHelpers
import com.quatanix.R
import com.quatanix.presentation.ui.MainActivity
import message.MessageType

/** The native main screen: the VPN's state, and a button that connects or stops it. */
class MainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as MainActivity
        val vpnModel = activity.getVpnModel()
        val state = TextView(activity)
        val button = Button(activity)
        // Until the service tells otherwise, the VPN counts as disconnected.
        val show = { vpnState: String? ->
            val stopped = vpnState == null || vpnState == "DISCONNECTED"
            state.text = vpnState ?: "DISCONNECTED"
            button.setText(if (stopped) R.string.connect else R.string.stop)
            button.setOnClickListener {
                if (!stopped) {
                    MessageType.MSG_STATE_STOP.send(activity)
                } else {
                    // A connection is asked for; the VPN consent comes first where it is missing
                    // (its result connects).
                    vpnModel.pendingConnection.value = true
                    val consent = VpnService.prepare(activity)
                    if (consent != null) activity.activityLauncher.launch(consent) else AppHelpers.startVpnConnection(activity)
                }
            }
        }
        show(vpnModel.vpnState.value)
        vpnModel.vpnState.observe(viewLifecycleOwner) { show(it) }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(state)
            addView(button)
        }
    }
}
