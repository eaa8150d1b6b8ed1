package json;

import checks.NullChecks;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsStrings {
    private JsStrings() {
    }

    /** Checks the value read before, then reads the key's string; either null fails naming its expression. */
    public static String checkAndGetString(String checked, String checkedExpression, JSONObject json, String key,
            String expression) throws JSONException {
        NullChecks.checkResult(checkedExpression, checked);
        String value = json.getString(key);
        NullChecks.checkResult(expression, value);
        return value;
    }
}
