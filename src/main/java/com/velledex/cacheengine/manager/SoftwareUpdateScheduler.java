/*
 * Keeps the next software-update check time, in epoch milliseconds, in a preference. initialize
 * makes a check due right away, and isSoftwareUpdateCheckTime compares the current time against
 * the stored value. When a check is due, it moves the value on by the override minutes or sets it
 * to -1. Only a 0 override leaves -1, which keeps every later check due.
 */
package com.velledex.cacheengine.manager;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import org.slf4j.Logger;

public enum SoftwareUpdateScheduler {
    INSTANCE;

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SoftwareUpdateScheduler.class.getSimpleName());

    private final Object _scheduleLock = new Object();

    private void updateSoftwareUpdateCheckTime(PreferenceService service) {

        // An override of 30 stores now plus 1800000 ms.
        int debugInterval = service.getInt(MelvinorPreference.OVERRIDE_UPDATE_CHECK_INTERVAL);

        long next = (debugInterval != 0)
                ? (long)((debugInterval * 60 * 1000) + System.currentTimeMillis())
                : -1;

        service.putLong(MelvinorPreference.SOFTWAREUPDATECHECK_TIME, next);
        LOGGER.warn("SoftwareUpdate: SoftwareUpdateSchedule updateSoftwareUpdateCheckTime, nextTime: {}", next);
    }

    public void initialize(PreferenceService service) {
        long next = System.currentTimeMillis();
        // A negative override keeps the current time; only a positive one stores -1.
        if (service.getInt(MelvinorPreference.OVERRIDE_UPDATE_CHECK_INTERVAL) > 0) {
            next = -1;
        }

        service.putLong(MelvinorPreference.SOFTWAREUPDATECHECK_TIME, next);
        LOGGER.warn("SoftwareUpdate: SoftwareUpdateSchedule initialize, nextTime: {}", next);
    }

    /**
     * Check if it is time to do SoftwareUpdate background check
     *
     * @return true if it is time.  otherwise false.
     */
    public boolean isSoftwareUpdateCheckTime(PreferenceService service) {
        long ts = System.currentTimeMillis();
        boolean flag = false;

        // The lock keeps the read, the comparison and the rewrite together between concurrent
        // callers of this singleton.
        synchronized (_scheduleLock) {
            flag = ts > service.getLong(MelvinorPreference.SOFTWAREUPDATECHECK_TIME);
            if (flag) {
                updateSoftwareUpdateCheckTime(service);
            }

            LOGGER.warn("SoftwareUpdate: isSoftwareUpdateCheckTime: {}", flag);
            return flag;
        }
    }
}
