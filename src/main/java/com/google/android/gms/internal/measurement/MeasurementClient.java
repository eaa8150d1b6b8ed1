package com.google.android.gms.internal.measurement;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The measurement client: its event listeners (pairs of listener and wrapper), the measurement
 * service, and the one thread that queued calls run on.
 */
public final class MeasurementClient {
    /** The measurement service as the client calls it. */
    public interface Service {
        void registerOnMeasurementEventListener(EventListenerWrapper listener) throws RemoteException;
    }

    public final ArrayList listeners = new ArrayList();
    public final Service service;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public MeasurementClient(Service service) {
        this.service = service;
    }

    /** Queues the task on the client's own thread. */
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
