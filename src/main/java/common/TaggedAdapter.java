/*
 * Turns settings JSON into Settings for kind 6 only; any other kind is accepted by the constructor
 * but fails when parse runs.
 */
package common;

import org.json.JSONException;
import org.json.JSONObject;

import settings.Settings;
import settings.SettingsParser;
import timing.TimeSource;

/** Kind 6: reads version 3 settings JSON; an absent expiry is now plus the cache duration. */
public final class TaggedAdapter implements SettingsParser {
    private final int kind;

    public TaggedAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public Settings parse(TimeSource time, JSONObject json) throws JSONException {
        switch (kind) {
            case 6:
                int cacheDuration = json.optInt("cache_duration", 3600);
                // With cache_duration 600 and no expires_at, the expiry is now plus 600000 ms; the
                // 1000L keeps the product in long arithmetic.
                long expiresAt = json.has("expires_at") ? json.getLong("expires_at")
                        : time.currentTimeMillis() + cacheDuration * 1000L;
                // A missing features object makes parse throw JSONException.
                JSONObject features = json.getJSONObject("features");
                return new Settings(expiresAt, cacheDuration, features.optBoolean("collect_reports", true));
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
