package com.hysteria.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.text.AppUtils;

import config.HysteriaConfig;

import java.io.IOException;

import kotlin.Unit;

import message.MessageType;

import org.json.JSONException;

/**
 * Hosts the Hysteria client process: started with a HysteriaConfig as its "config" extra, it ends
 * any client still running, runs the new one through AppUtils.startHysteria and logs the client's
 * output. It reports its state as the VPN service does (STARTING, CONNECTED once the client runs,
 * STOPPED when it ends), ends the client on the app's stop message (MSG_STATE_STOP), stops itself
 * when the client exits and ends the client when it is destroyed.
 */
public class HysteriaService extends Service {
    public static final String EXTRA_CONFIG = "config";
    private static final String TAG = "Hysteria";

    private volatile int latestStart;

    private BroadcastReceiver stopReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        stopReceiver = MessageType.MSG_STATE_STOP.receive(this, receiver -> {
            endClient();
            return Unit.INSTANCE;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HysteriaConfig config = (HysteriaConfig) intent.getSerializableExtra(EXTRA_CONFIG);
        // The running client ends before the new one starts. A client that a newer start replaced
        // reports no STOPPED, and its stopSelf with its own start id leaves the service running.
        latestStart = startId;
        endClient();
        MessageType.MSG_STATE_STARTING.send(this);
        try {
            AppUtils.startHysteria(this, config, () -> {
                if (startId == latestStart) {
                    MessageType.MSG_STATE_STOPPED.send(this);
                }
                stopSelf(startId);
            }, line -> Log.i(TAG, line));
            MessageType.MSG_STATE_CONNECTED.send(this);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot start Hysteria", e);
            MessageType.MSG_STATE_STOPPED.send(this);
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Ends the running client and waits until its output has ended. */
    private void endClient() {
        if (AppUtils.hysteriaProcess != null && AppUtils.hysteriaProcess.isAlive()) {
            AppUtils.hysteriaProcess.destroy();
            try {
                AppUtils.processJob.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        if (AppUtils.hysteriaProcess != null) {
            AppUtils.hysteriaProcess.destroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
