package layout;

import android.webkit.WebView;

import app.config.AppModel;
import app.config.ConfigModel;
import app.config.ConfigViewModel;
import app.config.ErrorModel;
import app.config.VpnModel;

/** The web panel's binding adapter: its page and the models the page's script reaches. */
public final class WebViewUpdater {
    private WebViewUpdater() {
    }

    /** Loads layout (a URL, or else the page's HTML) and exposes the models under their binding names. */
    public static void update(WebView webView, String layout, VpnModel vpnModel, ConfigViewModel configViewModel,
            ConfigModel configModel, AppModel appModel, ErrorModel errorModel) {
        Object[] models = {vpnModel, configViewModel, configModel, appModel, errorModel};
        String[] names = {"vpnModel", "configViewModel", "configModel", "appModel", "dialogHelper"};
        for (int i = 0; i < models.length; i++) {
            if (models[i] != null) {
                webView.addJavascriptInterface(models[i], names[i]);
            }
        }
        if (layout == null) {
            return;
        }
        if (layout.contains("://")) {
            webView.loadUrl(layout);
        } else {
            webView.loadDataWithBaseURL(null, layout, "text/html", "UTF-8", null);
        }
    }
}
