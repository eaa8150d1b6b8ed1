package analytics;

import android.os.Bundle;

import events.EventCallback;

/** Logs analytics events, handing each to the listener that records them. */
public final class EventLogger {
    public final Object host;
    private final EventCallback listener;

    public EventLogger(AnalyticsHost host, EventCallback listener) {
        this.host = host;
        this.listener = listener;
    }

    /** The two flags are the measurement service's delivery options; a local log has no use for them. */
    public void logEvent(String origin, String name, Bundle params, boolean flag1, boolean flag2, long timestamp) {
        listener.onEvent(origin, name, params, timestamp);
    }
}
