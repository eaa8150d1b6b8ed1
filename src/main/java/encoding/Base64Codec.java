/*
 * Wraps Android's Base64 with fixed flags; URL_SAFE writes '-' and '_' in place of '+' and '/'.
 */
package encoding;

import android.util.Base64;

/** Base64 text of bytes, on one line. */
public final class Base64Codec {
    public static final Base64Codec URL_SAFE = new Base64Codec(Base64.URL_SAFE | Base64.NO_WRAP);

    private final int flags;

    private Base64Codec(int flags) {
        this.flags = flags;
    }

    public String encode(byte[] data) {
        return Base64.encodeToString(data, flags);
    }
}
