package activity

import android.os.Bundle
import com.quatanix.presentation.ui.WebViewActivity
import model.ConfigMap

/**
 * Opened without a URL (and not restoring its history), the web view shows the config's
 * APP_WEB_VIEW page once the config has it.
 */
class WebConfigHandler(
    private val activity: WebViewActivity,
    private val state: Bundle?,
    private val url: String?
) : (ConfigMap?) -> Unit {
    override fun invoke(config: ConfigMap?) {
        val page = config?.get("APP_WEB_VIEW")?.value as String? ?: return
        val webView = activity.binding?.webView ?: return
        if (url.isNullOrEmpty() && state == null && webView.url == null) {
            webView.loadUrl(page)
        }
    }
}
