package com.quatanix.presentation.ui;

import activity.ActivityResultHandler;
import activity.ComponentFactory;
import activity.ObserverAdapter;

import contract.ActivityContract;

import account.UserAccount;

import app.config.AppModel;
import app.config.ConfigModel;
import app.config.ConfigViewModel;
import app.config.ErrorMessage;
import app.config.ErrorModel;
import app.config.LiveEvent;
import app.config.VpnModel;
import app.mainactivity.callbacks.MainActivityCallback;
import app.util.AppHelpers;
import app.webview.WebViewBinding;

import databinding.MainActivityBinding;

import message.MessageType;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import java.util.Timer;

/**
 * The main screen: the models' LiveData are observed with MainActivityCallback, whose id 20 picks
 * the layout (the web panel or the native one), and the events' methods below.
 */
public final class MainActivity extends AppCompatActivity {
    public static final int STABILITY;
    public WebViewBinding webViewBinding;
    public MainActivityBinding mainBinding;
    public Timer timer;
    public final Object appModel;
    public final Object vpnModel;
    public final Object configModel;
    public final Object configViewModel;
    public final Object controller;
    public final Object eventHandler;
    public final ActivityResultLauncher activityLauncher;
    public final ActivityResultLauncher permissionLauncher;
    public final MainActivityCallback authenticationCallback;
    public final MainActivityCallback authFailedCallback;

    static {
        STABILITY = 0;
    }

    public MainActivity() {
        // Each component is created on first access under a lock, and each field gets its own
        // ComponentFactory index.
        LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
        this.appModel = LazyKt.lazy(mode, new ComponentFactory(this, 1));
        this.vpnModel = LazyKt.lazy(mode, new ComponentFactory(this, 2));
        this.configModel = LazyKt.lazy(mode, new ComponentFactory(this, 3));
        this.configViewModel = LazyKt.lazy(mode, new ComponentFactory(this, 4));
        this.controller = LazyKt.lazy(mode, new ComponentFactory(this, 5));
        this.eventHandler = LazyKt.lazy(mode, new ComponentFactory(this, 0));
        // AndroidX requires launchers to be registered before the activity reaches STARTED;
        // otherwise registration throws IllegalStateException.
        this.activityLauncher = registerForActivityResult(new ActivityContract(2), new ActivityResultHandler(this, 0));
        this.permissionLauncher = registerForActivityResult(new ActivityContract(1), new ActivityResultHandler(this, 1));
        this.authenticationCallback = new MainActivityCallback(this, 0);
        this.authFailedCallback = new MainActivityCallback(this, 1);
    }

    // The notification permission is still to be asked for (Android 13 and later).
    private boolean needsNotificationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
    }

    /** The signed-in user's id, as the event carries it, becomes the app's user. */
    public static void handleAuthenticationEvent(MainActivity mainActivity, LiveEvent liveEvent) {
        Object userId = liveEvent != null ? liveEvent.getContentIfNotHandled() : null;
        if (userId != null) {
            UserAccount.userId = (String) userId;
        }
    }

    /**
     * An ErrorMessage shows in the screen's dialog; a null one dismisses it. With the web panel, the
     * page shows it (as its message error).
     */
    public final void handleDialog(LiveEvent liveEvent) {
        if (webViewBinding != null) {
            return;
        }
        if (liveEvent != null && !liveEvent.hasBeenHandled) {
            getDialogHelper().getValue().show(this, (ErrorMessage) liveEvent.getContentIfNotHandled());
        }
    }

    /** A refresh asks the service for its state again, which the screen then shows. */
    public final void handleRefresh(LiveEvent liveEvent) {
        if (liveEvent != null && !liveEvent.hasBeenHandled) {
            liveEvent.getContentIfNotHandled();
            MessageType.MSG_STATE_REQUEST.send(this);
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout (id 20) is observed first, so the content view exists before the other
        // handlers run; until the app's config is there, the native layout shows.
        MainActivityCallback layout = new MainActivityCallback(this, 20);
        if (getConfigModel().configMap.getValue() == null) {
            layout.invoke(null);
        }
        observe(getConfigModel().configMap, layout);
        VpnModel vpn = getVpnModel();
        observe(vpn.authenticationEvent, authenticationCallback);
        observe(vpn.authFailedEvent, authFailedCallback);
        // By callback id from 2 on; the service's notice reloads the config data (ids 3 to 5).
        LiveData<?>[] sources = {vpn.sessionEvent, vpn.notifyEvent, vpn.notifyEvent, vpn.notifyEvent,
                getAppModel().getEventLiveData(), vpn.navigationEvent, vpn.dialogEvent, vpn.closeEvent, vpn.webViewEvent,
                vpn.airplaneModePrompt, vpn.batteryOptimizationEvent, vpn.apnSettingsEvent, vpn.roamingSettingsEvent,
                vpn.radioInfoEvent, vpn.openUrlEvent, vpn.refreshEvent, vpn.connectingDialog, vpn.errorDialog, null,
                vpn.reloadEvent, vpn.updateEvent, getConfigViewModel().getDialogLiveData()};
        for (int id = 2; id < 24; id++) {
            if (id != 20) {
                observe(sources[id - 2], new MainActivityCallback(this, id));
            }
        }
        // The page's Connect is the button's.
        vpn.connectEvent.observe(this, event -> {
            if (!event.hasBeenHandled) {
                event.getContentIfNotHandled();
                connect();
            }
        });
        // The remote config is fetched (id 5) at start.
        new MainActivityCallback(this, 5).invoke(null);
        if (needsNotificationPermission()) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /** Connects with the selected config; the VPN consent comes first where it is missing (its result connects). */
    public final void connect() {
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            activityLauncher.launch(consent);
        } else {
            AppHelpers.startVpnConnection(this);
        }
    }

    private void observe(LiveData<?> data, MainActivityCallback callback) {
        data.observe(this, new ObserverAdapter<>(callback, 0));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /** Asks the VPN service for its state each time the screen shows. */
    @Override
    public final void onStart() {
        super.onStart();
        MessageType.MSG_STATE_REQUEST.send(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /** The screen's dialog helper (the controller component). */
    @SuppressWarnings("unchecked")
    public final Lazy<ErrorModel> getDialogHelper() {
        return (Lazy<ErrorModel>) controller;
    }

    public final ConfigModel getConfigModel() {
        return (ConfigModel) ((Lazy) configModel).getValue();
    }

    public final AppModel getAppModel() {
        return (AppModel) ((Lazy) appModel).getValue();
    }

    public final ConfigViewModel getConfigViewModel() {
        return (ConfigViewModel) ((Lazy) configViewModel).getValue();
    }

    public final VpnModel getVpnModel() {
        return (VpnModel) ((Lazy) vpnModel).getValue();
    }

    /**
     * The airplane-mode assist: the system's airplane-mode screen, given the bundle. (The name is
     * Activity's own showAssist, whose boolean result tells that the assist was shown.)
     */
    @Override
    public final boolean showAssist(Bundle bundle) {
        startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS).putExtras(bundle));
        return true;
    }

    /** Follows the link the event carries. */
    public final void handleNavigation(LiveEvent liveEvent) {
        Object link = liveEvent != null ? liveEvent.getContentIfNotHandled() : null;
        if (link != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) link)));
        }
    }
}
