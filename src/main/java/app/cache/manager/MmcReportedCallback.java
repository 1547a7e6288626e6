/*
 * When the result is true, marks the background execution limits report as delivered to MMC, so
 * ClientEnabledChecker does not send it again. A false result leaves the flag unset.
 */
package app.cache.manager;

import app.preferences.Callback;

import com.velledex.utilities.MelvinorPreference;

public class MmcReportedCallback implements Callback {

    public MmcReportedCallback(ClientEnabledChecker clientEnabledChecker) {
        this.owner = clientEnabledChecker;
    }

    public final ClientEnabledChecker owner;

    @Override
    public void callback(Object result) {
        boolean response = (Boolean) result;
        if (response) {
            owner.preferences.putBoolean(MelvinorPreference.BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED, true);
        }
    }
}
