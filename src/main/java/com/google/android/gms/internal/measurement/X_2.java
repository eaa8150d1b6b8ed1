package com.google.android.gms.internal.measurement;

import android.os.RemoteException;
import android.util.Log;

/** A call queued on the measurement client's thread; kind 4 registers an event listener. */
public final class X_2 implements Runnable {
    private final k0_2 client;
    private final h0_2 wrapper;
    private final int kind;

    public X_2(k0_2 client, h0_2 wrapper, int kind) {
        this.client = client;
        this.wrapper = wrapper;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                try {
                    client.f.registerOnMeasurementEventListener(wrapper);
                } catch (RemoteException | RuntimeException e) {
                    Log.w("FA", "Failed to register event listener", e);
                }
                return;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
