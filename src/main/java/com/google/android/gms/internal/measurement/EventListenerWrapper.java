package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import events.EventCallback;

/** The form an event listener is registered with the measurement service in. */
public final class EventListenerWrapper {
    private final EventCallback listener;

    public EventListenerWrapper(EventCallback listener) {
        this.listener = listener;
    }

    /** Called by the service for each event. */
    public void onEvent(String origin, String name, Bundle params, long timestamp) {
        listener.onEvent(origin, name, params, timestamp);
    }
}
