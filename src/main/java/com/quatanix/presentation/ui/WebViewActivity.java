/*
 * Shows a web page in its own screen. The layout is inflated, and its toolbar and WebView are
 * looked up by hand. The page named by the intent's "URL" extra is loaded, and the app's config is
 * observed through a handler given the saved state and that URL. Back presses walk the WebView's
 * history before leaving, and that history is saved and restored with the activity's state; the
 * WebView is destroyed with the activity.
 */
package com.quatanix.presentation.ui;

import activity.AppWebViewClient;
import activity.NavigationClickListener;
import activity.ObserverAdapter;
import activity.WebConfigHandler;

import binding.WebViewBinding;

import chrome.AppWebChromeClient;

import app.config.ConfigModel;

import com.quatanix.R;

import provider.InstanceProvider;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public final class WebViewActivity extends AppCompatActivity {
    public static final int STABILITY;

    public WebViewBinding binding;

    /**
     * Resolved on its first getValue in onCreate, where its configMap is observed.
     */
    public final Object configModel = LazyKt.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new InstanceProvider(16, this));

    static {
        STABILITY = 0;
    }

    /**
     * While the WebView has history, a back press goes back one page; otherwise, or when there is
     * no binding yet, the default back action runs.
     */
    @Override
    public void onBackPressed() {
        WebViewBinding webViewBinding = this.binding;
        if (webViewBinding != null) {
            WebView webView = webViewBinding.webView;
            if (webView != null) {
                if (webView.canGoBack()) {
                    WebViewBinding webViewBinding2 = this.binding;
                    if (webViewBinding2 != null) {
                        WebView webView2 = webViewBinding2.webView;
                        if (webView2 != null) {
                            webView2.goBack();
                            return;
                        }
                        return;
                    }
                    return;
                }
                super.onBackPressed();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        View root = getLayoutInflater().inflate(R.layout.activity_web_view, null, false);
        boolean isGroup = root instanceof ViewGroup;
        // Holds the id reported if a lookup fails: the toolbar first, then the WebView once the
        // toolbar has been found.
        int missingId = R.id.toolbar;
        // Required views are looked up among the root's children
        View toolbarView = null;
        if (isGroup) {
            ViewGroup group = (ViewGroup) root;
            int childCount = group.getChildCount();
            // findViewById on each child searches that child and its descendants, so the root
            // itself is never matched; the first child holding the id wins.
            for (int index = 0; index < childCount; index++) {
                toolbarView = group.getChildAt(index).findViewById(R.id.toolbar);
                if (toolbarView != null) {
                    break;
                }
            }
        }
        Toolbar toolbar = (Toolbar) toolbarView;
        if (toolbar != null) {
            missingId = R.id.webView;
            View webViewView = null;
            if (isGroup) {
                ViewGroup group = (ViewGroup) root;
                int childCount = group.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    webViewView = group.getChildAt(index).findViewById(R.id.webView);
                    if (webViewView != null) {
                        break;
                    }
                }
            }
            WebView webView = (WebView) webViewView;
            if (webView != null) {
                // The root must be a LinearLayout here; the cast fails for any other root type.
                LinearLayout layout = (LinearLayout) root;
                this.binding = new WebViewBinding(layout, toolbar, webView, 10);
                setContentView(layout);
                if (binding != null) {
                    // The toolbar becomes the action bar, which then shows the up arrow; its
                    // navigation clicks go to NavigationClickListener.
                    setSupportActionBar(binding.toolbar);
                }
                ActionBar supportActionBar = getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setDisplayHomeAsUpEnabled(true);
                }
                ActionBar supportActionBar2 = getSupportActionBar();
                if (supportActionBar2 != null) {
                    supportActionBar2.setDisplayShowHomeEnabled(true);
                }
                if (binding != null) {
                    binding.toolbar.setNavigationOnClickListener(new NavigationClickListener(this, 0));
                }
                String url = getIntent().getStringExtra("URL");
                // A missing or empty extra loads nothing, but the config handler below still
                // receives that null or empty url.
                if (url != null && url.length() != 0) {
                    if (binding != null) {
                        binding.webView.loadUrl(url);
                    }
                }
                LiveData configState = ((ConfigModel) ((Lazy) this.configModel).getValue()).configMap;
                WebConfigHandler configHandler = new WebConfigHandler(this, bundle, url);
                // Observed with this activity as lifecycle owner, so the handler runs only while
                // the screen is started and is removed on destroy.
                configState.observe(this, new ObserverAdapter(configHandler, 0));
                if (binding != null) {
                    WebSettings settings = binding.webView.getSettings();
                    if (settings != null) {
                        // JavaScript, DOM storage and saved form data are enabled on the same
                        // WebSettings object, each step guarded by its own binding and settings
                        // check.
                        settings.setJavaScriptEnabled(true);
                    }
                }
                if (binding != null) {
                    WebSettings settings = binding.webView.getSettings();
                    if (settings != null) {
                        settings.setDomStorageEnabled(true);
                    }
                }
                if (binding != null) {
                    WebSettings settings = binding.webView.getSettings();
                    if (settings != null) {
                        settings.setSaveFormData(true);
                    }
                }
                if (binding != null) {
                    binding.webView.setWebViewClient(new AppWebViewClient(this));
                }
                if (binding != null) {
                    binding.webView.setWebChromeClient(new AppWebChromeClient(this));
                }
                return;
            }
        }
        // Reached when either lookup fails. The message names the resource of missingId, for
        // example the toolbar's name when no child holds R.id.toolbar.
        String resourceName = root.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroy() {
        WebViewBinding webViewBinding = this.binding;
        if (webViewBinding != null) {
            WebView webView = webViewBinding.webView;
            if (webView != null) {
                // Releases the WebView before the activity's own teardown in super.onDestroy.
                webView.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        WebViewBinding webViewBinding = this.binding;
        if (webViewBinding != null) {
            WebView webView = webViewBinding.webView;
            if (webView != null) {
                // Restores the WebView history that onSaveInstanceState stored in the same bundle;
                // with no binding, nothing is restored.
                webView.restoreState(bundle);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        WebViewBinding webViewBinding = this.binding;
        if (webViewBinding != null) {
            // Stores the WebView's history in the bundle, so onRestoreInstanceState can bring it
            // back after the activity is recreated.
            webViewBinding.webView.saveState(bundle);
        }
    }
}
