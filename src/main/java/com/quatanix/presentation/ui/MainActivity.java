package com.quatanix.presentation.ui;

import activity.ActivityResultHandler;
import activity.ComponentFactory;
import activity.MainCallback;

import contract.ActivityContract;

import app.config.AppModel;
import app.config.ConfigModel;
import app.config.ConfigViewModel;
import app.config.LiveEvent;
import app.config.VpnModel;

import webview.MainAdapter;
import webview.MainBinding;

import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import java.util.Timer;

import protect0.Protect;
import protect0.hidden.Hidden0;

/**
 * Lifecycle, back handling and the event methods are implemented natively; the Java side only
 * declares them and builds the fields below.
 */
public final class MainActivity extends AppCompatActivity {
    public static final int STABILITY;
    public MainAdapter adapter;
    public MainBinding binding;
    public Timer timer;
    public final Object appModel;
    public final Object vpnModel;
    public final Object configModel;
    public final Object viewModel;
    public final Object controller;
    public final Object eventHandler;
    public final ActivityResultLauncher activityLauncher;
    public final ActivityResultLauncher permissionLauncher;
    public final MainCallback primaryCallback;
    public final MainCallback secondaryCallback;

    // The native methods of this class are registered here
    static {
        STABILITY = 0;
        // This runs in the static initializer so the natives are bound before any instance exists;
        // calling an unbound native method throws UnsatisfiedLinkError.
        Protect.registerNativesForClass(17, MainActivity.class);
        Hidden0.special_clinit_17_180(MainActivity.class);
    }

    public MainActivity() {
        // Each component is created on first access under a lock, and each field gets its own
        // ComponentFactory index.
        LazyThreadSafetyMode mode = LazyThreadSafetyMode.SYNCHRONIZED;
        this.appModel = LazyKt.lazy(mode, new ComponentFactory(this, 1));
        this.vpnModel = LazyKt.lazy(mode, new ComponentFactory(this, 2));
        this.configModel = LazyKt.lazy(mode, new ComponentFactory(this, 3));
        this.viewModel = LazyKt.lazy(mode, new ComponentFactory(this, 4));
        this.controller = LazyKt.lazy(mode, new ComponentFactory(this, 5));
        this.eventHandler = LazyKt.lazy(mode, new ComponentFactory(this, 0));
        // AndroidX requires launchers to be registered before the activity reaches STARTED;
        // otherwise registration throws IllegalStateException.
        this.activityLauncher = registerForActivityResult(new ActivityContract(2), new ActivityResultHandler(this, 0));
        this.permissionLauncher = registerForActivityResult(new ActivityContract(1), new ActivityResultHandler(this, 1));
        this.primaryCallback = new MainCallback(this, 0);
        this.secondaryCallback = new MainCallback(this, 1);
    }

    private final native boolean checkFlagState();

    public static native void t(MainActivity mainActivity, LiveEvent liveEvent);

    public final native void A(LiveEvent liveEvent);

    public final native void B(LiveEvent liveEvent);

    @Override
    public final native void onBackPressed();

    @Override
    public final native void onCreate(Bundle bundle);

    @Override
    public final native void onDestroy();

    @Override
    public final native void onPause();

    @Override
    public final native void onResume();

    @Override
    public final native void onStart();

    @Override
    public final native void onStop();

    public final native ConfigModel u();

    public final native AppModel v();

    public final native ConfigViewModel w();

    public final native VpnModel x();

    public final native void y(Bundle bundle);

    public final native void z(LiveEvent liveEvent);
}
