package app.preferences;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line (HTTP header values).
 */
public class Base64Helper {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
