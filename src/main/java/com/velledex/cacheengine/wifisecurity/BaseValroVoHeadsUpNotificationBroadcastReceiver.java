/*
 * Abstract receiver base that gives heads-up notification receivers a shared set of action
 * identifiers.
 */
package com.velledex.cacheengine.wifisecurity;

import android.content.BroadcastReceiver;

/**
 * Base class of secure Wifi headsup notification reveivers
 * 
 */
public abstract class BaseValroVoHeadsUpNotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Eleven constants; reordering them changes ordinal() and values() order for any code that
     * relies on either.
     */
    public enum PENDING_ACTION {
        LAUNCH_VPN, LAUNCH_SECURE_WIFI_ACTIVITY, ADD_TO_AUTO_SECURE, REMOVE_FROM_AUTO_SECURE, ADD_DO_NOT_WARN, PROCEED_WITHOUT_PLUS_ONE, TRACK_ADDSECURITY, TRACK_PROCEEDWITHOUT, TRACK_IGNORE, DISMISS_NOTIFICATION, LAUNCH_SECURE_WIFI_ACTIVITY_FOR_READ_PHONE_STATE
    };
}
