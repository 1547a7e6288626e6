/*
 * Receives commands with an int code, argument and payload, plus state changes.
 */
package app.cache.manager;

import android.content.Context;

public interface WifiCommandListener {
    void onCommand(Context context, int command, int argument, String payload);

    void onStateChanged(Context context, int state);
}
