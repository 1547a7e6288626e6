/*
 * Makes the shared heads-up notification receiver available under this package without changes.
 */
package com.melvinor.welviza.preload.wifisecurity;

import com.velledex.cacheengine.app.wifisecurity.ValroVoHeadsUpNotificationBroadcastReceiver;

public class PreloadValroVoHeadsUpNotificationBroadcastReceiver
        extends ValroVoHeadsUpNotificationBroadcastReceiver {
}
