package analytics;

import timing.TimeSource;

/** What the analytics loggers share: the clock events are stamped with. */
public final class AnalyticsHost {
    public final TimeSource clock = System::currentTimeMillis;
}
