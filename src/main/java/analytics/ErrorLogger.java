package analytics;

import android.os.Bundle;

/** Logs an error event. */
public interface ErrorLogger {
    void logError(String index, String name, Bundle data);
}
