/*
 * BroadcastReceiver that wakes a WifiSessionListenerIntentService blocked on its waitLock. On a
 * connectivity change, if the service reports a non-wifi connection, it first sends the service's
 * actionIntent as a package broadcast when one is set, and then notifies the lock. A
 * CANCEL_LISTENER action notifies the lock directly. Every intent is logged, and any other action
 * only logs.
 */
package app.cache.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.text.TextBuilders;

import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;

public class WifiSessionReceiver extends BroadcastReceiver {

    public final WifiSessionListenerIntentService service;

    public WifiSessionReceiver(WifiSessionListenerIntentService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiSessionListenerIntentService.logger.warn("Received " + intent);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The NetworkInfo extra is used only in the log message. The decision below comes from
            // the service, not from this extra.
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // While the service still reports a wifi connection, a connectivity change does
            // nothing and the service keeps waiting.
            if (service.isNonWifiConnection()) {
                WifiSessionListenerIntentService.logger.warn("Received " + info + " sending " + service.actionIntent);
                // When actionIntent is null, the broadcast is skipped but the listener is still
                // cancelled.
                if (service.actionIntent != null)
                    TextBuilders.sendPackageBroadcast(context, service.actionIntent, service.actionIntent);

                cancelListener();
            }

        } else if ("com.melvinor.WifiSessionListenerIntentService.CANCEL_LISTENER".equals(intent.getAction())) {
            cancelListener();
        }
    }

    /**
     * notify must run while holding waitLock's monitor, or Java throws
     * IllegalMonitorStateException. It wakes only one thread waiting on the lock, and if none is
     * waiting yet, the notification is lost.
     */
    public final void cancelListener() {
        WifiSessionListenerIntentService.logger.warn("Cancelling listener");
        synchronized (service.waitLock) {
            service.waitLock.notify();
        }
    }

}
