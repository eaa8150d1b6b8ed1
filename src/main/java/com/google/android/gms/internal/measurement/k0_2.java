package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The measurement client: its event listeners (pairs of listener and wrapper), the measurement
 * service, and the one thread that queued calls run on.
 */
public final class k0_2 {
    /** The measurement service as the client calls it. */
    public interface Service {
        void registerOnMeasurementEventListener(h0_2 listener) throws RemoteException;
    }

    public final ArrayList c = new ArrayList();
    public final Service f;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public k0_2(Service service) {
        this.f = service;
    }

    /** Queues the task on the client's own thread. */
    public void a(Runnable task) {
        thread.execute(task);
    }
}
