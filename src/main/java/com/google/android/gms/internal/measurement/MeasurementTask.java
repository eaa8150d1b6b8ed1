/*
 * Runs as a task on the measurement client's single thread, queued through its execute. It hands
 * its wrapper to the client's service.
 */
package com.google.android.gms.internal.measurement;

import android.os.RemoteException;
import android.util.Log;

/** A call queued on the measurement client's thread; kind 4 registers an event listener. */
public final class MeasurementTask implements Runnable {
    private final MeasurementClient client;
    private final EventListenerWrapper wrapper;
    private final int kind;

    public MeasurementTask(MeasurementClient client, EventListenerWrapper wrapper, int kind) {
        this.client = client;
        this.wrapper = wrapper;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                try {
                    // Remote and runtime failures are logged under the FA tag instead of escaping
                    // the task.
                    client.service.registerOnMeasurementEventListener(wrapper);
                } catch (RemoteException | RuntimeException e) {
                    Log.w("FA", "Failed to register event listener", e);
                }
                return;
            default:
                // Any kind other than 4 throws, naming the kind.
                throw new IllegalStateException("kind " + kind);
        }
    }
}
