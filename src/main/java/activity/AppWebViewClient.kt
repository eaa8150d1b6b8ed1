package activity

import android.webkit.WebViewClient
import com.quatanix.presentation.ui.WebViewActivity

/** Keeps the links of the page inside the web view rather than handing them to a browser. */
class AppWebViewClient(private val activity: WebViewActivity) : WebViewClient()
