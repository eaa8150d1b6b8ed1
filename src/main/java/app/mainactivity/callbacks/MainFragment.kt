/*
 * Builds the main screen in code as a vertical stack: a state label, a connect/stop button, the
 * log, and a radio group of configs. Each is bound to LiveData of the activity's VpnModel and
 * ConfigViewModel for the view's lifetime. Every state change redraws the log and rebinds the
 * button. The config list is rebuilt whole whenever the items or the selection change.
 */
package app.mainactivity.callbacks

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.text.AppUtils
import com.quatanix.R
import com.quatanix.presentation.ui.MainActivity
import message.MessageType
import model.Config

/**
 * The native main screen: the VPN's state, a button that connects or stops it, the log under it,
 * and the configs to choose from (the selected one checked).
 */
class MainFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = requireActivity() as MainActivity
        val vpnModel = activity.getVpnModel()
        val configViewModel = activity.getConfigViewModel()
        val state = TextView(activity)
        val button = Button(activity)
        val log = TextView(activity)
        val configs = RadioGroup(activity)
        // The log's lines are joined with <br>, so the text is parsed as HTML. The argument is
        // ignored so that the same lambda can also observe logMessages.
        val showLog = { _: Any? -> log.text = Html.fromHtml(vpnModel.getLog(), Html.FROM_HTML_MODE_LEGACY) }
        // Until the service tells otherwise, the VPN counts as disconnected.
        val show = { vpnState: String? ->
            showLog(null)
            val stopped = vpnState == null || vpnState == "DISCONNECTED"
            state.text = vpnState ?: "DISCONNECTED"
            button.setText(if (stopped) R.string.connect else R.string.stop)
            button.setOnClickListener {
                // The listener is rebound on every state change, so stopped is always the state
                // just shown. Stop sends the stop message directly, while connect goes through the
                // activity.
                if (!stopped) MessageType.MSG_STATE_STOP.send(activity) else activity.connect()
            }
        }
        // Draws the current value at once. Observing then delivers it again, which only repeats
        // the same drawing.
        show(vpnModel.vpnState.value)
        vpnModel.vpnState.observe(viewLifecycleOwner) { show(it) }
        vpnModel.logMessages.observe(viewLifecycleOwner, showLog)
        val list = { items: List<Any>?, selected: Config? ->
            configs.removeAllViews()
            for (config in items.orEmpty().map { it as Config }) {
                configs.addView(RadioButton(activity).apply {
                    text = config.name
                    isChecked = config.id == selected?.id
                    // A click only asks the view model to apply the id. The list is rebuilt once
                    // configLiveData changes.
                    setOnClickListener { configViewModel.applyConfigId(config.id.toInt()) }
                })
            }
        }
        // Each source passes its new value along with the other's current one, so the list is
        // right whichever changes first.
        configViewModel.configItemsLiveData.observe(viewLifecycleOwner) { list(it, configViewModel.configLiveData.value) }
        configViewModel.configLiveData.observe(viewLifecycleOwner) { list(configViewModel.configItemsLiveData.value, it) }
        // The config-updated notice (its label through the app's texts) and a failed choice.
        configViewModel.toastLiveData.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { label ->
                AppUtils.showMessage(activity, activity.getAppModel().stringsLiveData.value?.getOrDefault(label, label)?.value.toString())
            }
        }
        configViewModel.errorLiveData.observe(viewLifecycleOwner) { event ->
            event.getContentIfNotHandled()?.let { AppUtils.showMessage(activity, it) }
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(state)
            addView(button)
            addView(log)
            addView(configs)
        }
    }
}
