package handlers;

import org.json.JSONObject;

import settings.Settings;
import settings.SettingsParser;
import timing.TimeSource;

/** Kind 6: the default settings, whatever the JSON holds: an hour's cache, reports collected. */
public final class TaggedHandler implements SettingsParser {
    private final int kind;

    public TaggedHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public Settings parse(TimeSource time, JSONObject json) {
        switch (kind) {
            case 6:
                return new Settings(time.currentTimeMillis() + 3600 * 1000L, 3600, true);
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
