package binding;

import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

/** The view binding of WebViewActivity's layout: its root, toolbar and WebView. */
public final class WebViewBinding {
    public final LinearLayout root;
    public final Toolbar toolbar;
    public final WebView webView;

    // kind: the layout's number among the app's view bindings (10 for this one).
    public WebViewBinding(LinearLayout root, Toolbar toolbar, WebView webView, int kind) {
        this.root = root;
        this.toolbar = toolbar;
        this.webView = webView;
    }
}
