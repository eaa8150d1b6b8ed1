package settings;

/** Crash-reporting settings: how long they hold, and whether reports are collected. */
public final class Settings {
    public final long expiresAtMillis;
    public final int cacheDurationSeconds;
    public final boolean collectReports;

    public Settings(long expiresAtMillis, int cacheDurationSeconds, boolean collectReports) {
        this.expiresAtMillis = expiresAtMillis;
        this.cacheDurationSeconds = cacheDurationSeconds;
        this.collectReports = collectReports;
    }
}
