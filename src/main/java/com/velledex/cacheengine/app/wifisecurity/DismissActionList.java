/*
 * An ArrayList of pending actions that starts with exactly one DISMISS_NOTIFICATION entry. Each
 * instance is its own list, so callers can append to it.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cacheengine.wifisecurity.BaseValroVoHeadsUpNotificationBroadcastReceiver;

import java.util.ArrayList;

public class DismissActionList extends ArrayList<BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION> {
  public DismissActionList() {
    super();
    this.add(BaseValroVoHeadsUpNotificationBroadcastReceiver.PENDING_ACTION.DISMISS_NOTIFICATION);
  }
}
