package chrome

import android.webkit.WebChromeClient
import com.quatanix.presentation.ui.WebViewActivity

/** The web view screen's chrome client; nothing calls for more than WebChromeClient's own handling. */
class AppWebChromeClient(private val activity: WebViewActivity) : WebChromeClient()
