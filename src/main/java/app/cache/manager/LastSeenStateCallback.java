/*
 * Stores the given enabled state as LAST_SEEN_ENABLED_STATE once a report succeeds. A false result
 * leaves the preference unchanged, so the report is retried.
 */
package app.cache.manager;

import app.preferences.Callback;

import com.velledex.utilities.MelvinorPreference;

public class LastSeenStateCallback implements Callback {

    public LastSeenStateCallback(ClientEnabledChecker clientEnabledChecker, boolean diskEnabledState) {
        this.owner = clientEnabledChecker;
        this.enabled = diskEnabledState;
    }

    public final ClientEnabledChecker owner;
    public final boolean enabled;

    @Override
    public void callback(Object result) {
        // A null result would fail here when unboxed.
        boolean response = (Boolean) result;
        if (response) {

            owner.preferences.putBoolean(MelvinorPreference.LAST_SEEN_ENABLED_STATE, enabled);
        }
    }
}
