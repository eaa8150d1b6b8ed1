/*
 * Routes one observed value to an action on MainActivity, with the branch chosen by the integer
 * actionId fixed at construction. Being a Function1, the same class can serve as many different
 * observers by taking a different id. Most branches cast the value to LiveEvent, check
 * hasBeenHandled and call getContentIfNotHandled before acting, so a redelivered event runs its
 * action at most once. Some branches put off consuming until data they need (strings, config map,
 * pending connection) is present, which leaves the event open for a later delivery. Branch 20
 * rebuilds the whole content view, and both branches 3 and 20 reload categories and items from
 * cache.
 */
package app.mainactivity.callbacks

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.view.View
import androidx.lifecycle.viewModelScope
import com.quatanix.R
import com.quatanix.presentation.ui.MainActivity
import com.quatanix.presentation.ui.WebViewActivity
import com.google.firebase.analytics.FirebaseAnalytics
import databinding.MainActivityBinding
import app.webview.WebViewBinding
import kotlinx.coroutines.launch
import model.ConfigMap
import message.MessageType
import account.UserAccount
import app.text.AppUtils.showMessage
import util.FlowUtils.emit as postEvent
import app.config.ErrorMessage
import app.config.LiveEvent

/**
 * actionId picks the branch in invoke. Ids 23 and above, and negative ids, fall to the else
 * branch, which expects a non-null LiveEvent.
 */
class MainActivityCallback(
    private val activity: MainActivity,
    private val actionId: Int
) : Function1<Any?, Unit> {
    /**
     * The argument's type depends on actionId: a LiveEvent for most ids, a ConfigMap for 20, and
     * unused for 3 through 6. A value of the wrong type makes the unchecked as-casts throw, and so
     * does null in branches 1, 2, 9, 10, 11 and else, whose casts are non-null.
     */
    override fun invoke(it: Any?) {
        when (actionId) {
            // The nullable cast lets null pass through to the activity's handler.
            0 -> MainActivity.handleAuthenticationEvent(activity, it as LiveEvent<*>?)
            1 -> {
                val event = it as LiveEvent<*>
                if (!event.hasBeenHandled) {
                    // The event is consumed only once the strings are loaded, so a later delivery
                    // still shows this dialog.
                    val strings = activity.getAppModel().stringsLiveData.value
                    if (strings != null) {
                        event.getContentIfNotHandled()
                        val vpnModel = activity.getVpnModel()
                        // The key is looked up with the resource string as its default, and the
                        // entry's value is cast to String? when the ErrorMessage is built.
                        val title = strings.getOrDefault(
                            "LBL_AUTHENTICATION_FAILED",
                            activity.getString(R.string.auth_failed_title)
                        ).value
                        val text = strings.getOrDefault(
                            "LBL_AUTHENTICATION_FAILED_TEXT",
                            activity.getString(R.string.auth_failed_text)
                        ).value
                        // Assigning a new LiveEvent hands the title and text to the observers of
                        // dialogEvent; LiveData value assignment must happen on the main thread.
                        vpnModel.dialogEvent.value = LiveEvent(ErrorMessage(title as String?, text as String?))
                    }
                }
            }

            // Follows the same flow as branch 1, but for the connection-limit dialog, with
            // hard-coded fallback texts instead of resources.
            2 -> {
                val event = it as LiveEvent<*>
                if (!event.hasBeenHandled) {
                    val strings = activity.getAppModel().stringsLiveData.value
                    if (strings != null) {
                        event.getContentIfNotHandled()
                        val vpnModel = activity.getVpnModel()
                        val title = strings.getOrDefault("LBL_LIMITER_TITLE", "LIMITER").value
                        val text = strings.getOrDefault(
                            "LBL_LIMITER_TEXT",
                            "Desculpe, mas atualmente o n\u00famero m\u00e1ximo de conex\u00f5es permitidas foi atingido. Por favor, tente novamente mais tarde ou entre em contato com o suporte para obter mais informa\u00e7\u00f5es. Obrigado."
                        ).value
                        vpnModel.dialogEvent.value = LiveEvent(ErrorMessage(title as String?, text as String?))
                    }
                }
            }


            3 -> {
                // Carregar categorias e itens primeiro
                activity.getConfigViewModel().loadCategoriesFromCache()
                activity.getConfigViewModel().publishConfigItems()

                // The current config is read straight from the local repository, after the cached
                // categories and items have been published, and then set on configLiveData.
                val configViewModel = activity.getConfigViewModel()
                val config = configViewModel.localConfigRepository.getCurrentConfig()
                configViewModel.configLiveData.value = config
            }

            4 -> activity.getConfigViewModel().publishCdnNames()

            5 -> {
                val configModel = activity.getConfigModel()
                // fetchConfig runs in a coroutine tied to the config model's viewModelScope, so
                // clearing that model cancels it; this callback returns without waiting for it.
                configModel.viewModelScope.launch {
                    configModel.fetchConfig()
                }
            }

            6 -> {
                val appModel = activity.getAppModel()
                // Replaces the whole strings map; branches 1 and 2 consume their events only once
                // this value is non-null.
                appModel.stringsLiveData.value = appModel.repository.stringResources()
            }

            7 -> activity.handleNavigation(it as LiveEvent<String?>)
            8 -> activity.handleDialog(it as LiveEvent<*>?)
            9 -> {
                val event = it as LiveEvent<*>
                if (!event.hasBeenHandled) {
                    // Consumes the event first and then sends MSG_STATE_STOP through the activity,
                    // so a redelivery sends nothing.
                    event.getContentIfNotHandled()
                    MessageType.MSG_STATE_STOP.send(activity)
                }
            }

            10 -> {
                val event = it as LiveEvent<*>
                if (!event.hasBeenHandled) {
                    val configMap = activity.getConfigModel().configMap.value

                    // WebViewActivity opens only when APP_WEB_VIEW holds a non-null value;
                    // otherwise the event stays unhandled, so a later delivery after the config
                    // loads can still open it. A non-String value makes the cast throw.
                    if (configMap?.get("APP_WEB_VIEW")?.value as String? != null) {
                        event.getContentIfNotHandled()
                        activity.startActivity(Intent(activity, WebViewActivity::class.java))
                    }
                }
            }

            11 -> {
                val event = it as LiveEvent<*>
                if (!event.hasBeenHandled) {
                    // A null or false assistEnabled leaves the event unconsumed and emits null on
                    // flyModeEvent instead. When assist is enabled, the Boolean content is
                    // consumed and passed to showAssist under AIRPLANE_MODE, and a null content
                    // skips showAssist.
                    if (activity.getVpnModel().assistEnabled.value != true) {
                        postEvent(null, activity.getConfigModel().flyModeEvent)
                    } else {
                        val argument = Bundle()
                        (event.getContentIfNotHandled() as Boolean?)?.let { flyMode ->
                            argument.putBoolean(
                                "AIRPLANE_MODE", flyMode

                            )
                            activity.showAssist(argument)
                        }
                    }
                }
            }

            12 -> {
                val event = it as LiveEvent<*>?
                if (event != null && !event.hasBeenHandled) {
                    event.getContentIfNotHandled()
                    // The event is consumed before the check, so when the app is already exempt
                    // from battery optimizations, nothing further happens for that event.
                    val packageName = activity.packageName
                    val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                    if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                        // app already in white list, nothing to do
                    } else {
                        // Opens the system request for this package, using a package: URI built
                        // from the app's own package name.
                        Intent().apply {
                            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            data = Uri.parse("package:$packageName")
                        }.also { intent -> activity.startActivity(intent) }
                    }
                }
            }

            13 -> {
                val event = it as LiveEvent<*>?
                if (event != null && !event.hasBeenHandled) {
                    event.getContentIfNotHandled()
                    try {
                        // Opens APN settings for the default data subscription, with the extra
                        // asking Settings to show the page as a subsetting. Any exception, such as
                        // ActivityNotFoundException when no activity handles the intent, is shown
                        // as a message and is not rethrown.
                        activity.startActivity(
                            Intent(Settings.ACTION_APN_SETTINGS).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                putExtra(":settings:show_fragment_as_subsetting", true)
                                putExtra(
                                    "sub_id",
                                    SubscriptionManager.getDefaultDataSubscriptionId()
                                )

                            }
                        )
                    } catch (e: Exception) {
                        showMessage(activity, e.message ?: "failed to start activity apn settings")
                    }
                }
            }

            14 -> {
                val event = it as LiveEvent<*>?
                if (event != null && !event.hasBeenHandled) {
                    event.getContentIfNotHandled()
                    try {
                        // Failures are shown to the user the same way as in the APN branch.
                        activity.startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                    } catch (e: Exception) {
                        showMessage(activity, e.message ?: "failed to start activity network settings")
                    }
                }
            }

            15 -> {
                val event = it as LiveEvent<*>?
                if (event != null && !event.hasBeenHandled) {
                    event.getContentIfNotHandled()
                    try {
                        // Started from the application context, which is why
                        // FLAG_ACTIVITY_NEW_TASK is set. Up to Android 10 (Q) the RadioInfo screen
                        // is addressed in the settings package, and after that in the phone
                        // package.
                        activity.applicationContext.startActivity(Intent(Intent.ACTION_MAIN).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                                setClassName("com.android.settings", "com.android.settings.RadioInfo")
                            } else {
                                setClassName("com.android.phone", "com.android.phone.settings.RadioInfo")
                            }
                        })
                    } catch (e: Exception) {
                        showMessage(activity, e.message ?: "failed to start activity radio info")
                    }
                }
            }

            16 -> {
                // Unlike the other branches, this one also opens the web view for a null event,
                // with a null URL extra; for an unhandled event, the content string becomes the
                // URL.
                val event = it as LiveEvent<String?>?
                if (event == null || !event.hasBeenHandled) {
                    activity.startActivity(Intent(activity, WebViewActivity::class.java).apply {
                        putExtra("URL", event?.getContentIfNotHandled())
                    })
                }
            }

            // Branches 17, 21 and 22 all go to handleRefresh, and branches 8, 18 and 19 all go to
            // handleDialog.
            17 -> activity.handleRefresh(it as LiveEvent<Boolean>?)
            18 -> activity.handleDialog(it as LiveEvent<*>?)
            19 -> activity.handleDialog(it as LiveEvent<*>?)


            20 -> {

                // Here the value is a ConfigMap, not an event. Only a value equal to true turns
                // the web panel on; a null map or a non-true value leaves it off.
                val useWebPanel = (it as ConfigMap?)
                    ?.getOrDefault("APP_LAYOUT_WEBVIEW_ENABLED", false)?.value == true


                // The native MainFragment is placed in the container when the web panel is off or
                // the device lacks the WebView feature. commit only schedules the transaction,
                // which runs after this callback returns.
                if (!useWebPanel || !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                    activity.supportFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, MainFragment())
                        .commit()
                }

                // The panel that a reload replaces stops observing.
                activity.webViewBinding?.lifecycleOwner = null
                activity.webViewBinding = null

                // This is the inverse of the condition above: WebView supported and the panel
                // enabled selects the web layout.
                val view: View? = if (activity.packageManager
                        .hasSystemFeature(PackageManager.FEATURE_WEBVIEW) && useWebPanel
                ) {
                    // The native screen goes.
                    activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
                        ?.let { activity.supportFragmentManager.beginTransaction().remove(it).commit() }
                    // The binding is stored on the activity so that the next run of this branch
                    // can detach it, and it gets the same four models and dialog helper as the
                    // native binding. Setting the activity as lifecycleOwner lets its LiveData
                    // expressions update.
                    val binding = WebViewBinding.inflate(activity.layoutInflater)
                    activity.webViewBinding = binding
                    binding.apply {
                        appModel = activity.getAppModel()
                        configModel = activity.getConfigModel()
                        vpnModel = activity.getVpnModel()
                        configViewModel = activity.getConfigViewModel()
                        dialogHelper = activity.dialogHelper.value
                        lifecycleOwner = activity
                    }
                    activity.webViewBinding?.root

                } else {
                    // In the native layout, the binding is kept in activity.mainBinding and wired
                    // with the same models and lifecycle owner.
                    val binding = MainActivityBinding.inflate(activity.layoutInflater)
                    activity.mainBinding = binding
                    binding.apply {
                        appModel = activity.getAppModel()
                        configModel = activity.getConfigModel()
                        vpnModel = activity.getVpnModel()
                        configViewModel = activity.getConfigViewModel()
                        dialogHelper = activity.dialogHelper.value
                        lifecycleOwner = activity
                    }
                    activity.mainBinding?.root
                }

                // setContentView replaces whatever view an earlier run of this branch installed,
                // and it receives null only if the stored binding was cleared in between.
                activity.setContentView(view)


                // As in branch 3, categories and items are reloaded from cache and published, here
                // after the new layout is in place.
                activity.getConfigViewModel().loadCategoriesFromCache()
                activity.getConfigViewModel().publishConfigItems()

            }


            21 -> activity.handleRefresh(it as LiveEvent<Boolean>?)

            22 -> activity.handleRefresh(it as LiveEvent<Boolean>?)

            else -> {
                val event = it as LiveEvent<*>
                // Runs only once pendingConnection holds a value; while it is null, the event
                // stays unhandled.
                if (!event.hasBeenHandled && activity.getVpnModel().pendingConnection.value != null) {
                    event.getContentIfNotHandled()

                    if (activity.getVpnModel().pendingConnection.value == true) {
                        // observeForever is not bound to the activity's lifecycle, so the observer
                        // stays registered until it is removed explicitly.
                        activity.getVpnModel().pendingConnection.observeForever(MainActivityObserver(0, activity))
                    }

                    // Logs config_click with the user id and, when a config is loaded, its name,
                    // id and mode; with no config, only user_id is sent. The mode goes through
                    // toString, so a null mode is sent as the text null.
                    FirebaseAnalytics.getInstance(activity).apply {
                        val params = Bundle().apply {
                            putString("user_id", UserAccount.userId)
                            activity.getConfigViewModel().configLiveData.value?.let { config ->
                                putString("config_name", config.name)
                                activity.getConfigViewModel().configLiveData.value?.let { current ->
                                    putLong("config_id", current.id)
                                    putString(
                                        "config_mode",
                                        activity.getConfigViewModel().configLiveData.value?.mode.toString()
                                    )

                                }
                            }
                        }

                        logEvent("config_click", params)
                    }

                }

            }
        }
    }
}
