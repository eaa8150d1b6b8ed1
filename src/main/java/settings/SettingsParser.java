package settings;

import org.json.JSONException;
import org.json.JSONObject;

import timing.TimeSource;

/** Turns settings JSON of one version into Settings. */
public interface SettingsParser {
    Settings parse(TimeSource time, JSONObject json) throws JSONException;
}
