package chrome

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.quatanix.presentation.ui.WebViewActivity

/** Shows the page's title in the web view screen's toolbar. */
class AppWebChromeClient(private val activity: WebViewActivity) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView, title: String?) {
        activity.supportActionBar?.title = title
    }
}
