package events;

import android.os.Bundle;

/** Hears the analytics events that are logged. */
public interface EventCallback {
    void onEvent(String origin, String name, Bundle params, long timestamp);
}
