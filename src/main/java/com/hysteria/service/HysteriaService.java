package com.hysteria.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.text.AppUtils;

import config.HysteriaConfig;

import java.io.IOException;

import org.json.JSONException;

/**
 * Hosts the Hysteria client process: started with a HysteriaConfig as its "config" extra, it runs
 * the client through AppUtils.startHysteria, logs the client's output, stops itself when the client
 * exits and ends the client when it is destroyed.
 */
public class HysteriaService extends Service {
    public static final String EXTRA_CONFIG = "config";
    private static final String TAG = "Hysteria";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HysteriaConfig config = (HysteriaConfig) intent.getSerializableExtra(EXTRA_CONFIG);
        try {
            AppUtils.startHysteria(this, config, this::stopSelf, line -> Log.i(TAG, line));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot start Hysteria", e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (AppUtils.hysteriaProcess != null) {
            AppUtils.hysteriaProcess.destroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
