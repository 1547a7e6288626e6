/*
 * Receives platform network callbacks for a connectivity job, logs each network that becomes
 * available or is lost, and passes changes on to the static connectivity poller. When an available
 * network is connected, the poller is notified and then its shared lastNetworkType is set to that
 * network's type. When a lost network's info can be read, lastNetworkType is reset to -1 and the
 * poller is notified with null.
 */
package app.lifecycle;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.velledex.util.ConnectivityJob;
import com.velledex.util.ConnectivityPoller;

import app.util.text.TextBuilders;

// Logs network changes and reports them to the connectivity poller.
public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Supplies the connectivity manager used for network lookups and the application context
     * handed to the poller.
     */
    final public ConnectivityJob job;

    public ConnectivityCallback(ConnectivityJob job) {
        super();
        this.job = job;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        // The network may have no info and there may be no active network; either one is then
        // logged as null.
        NetworkInfo ni = job.connectivityManager.getNetworkInfo(network);
        NetworkInfo mni = job.connectivityManager.getActiveNetworkInfo();
        String log = TextBuilders.newStringBuilder("Available: ")
                .append(ni != null ? ni.getTypeName() + "(" + ni.getType() + ")" : "null").append(" / ").append(network)
                .append(" lastType: ").append(ConnectivityPoller.lastNetworkType)
                .append(" active: ").append(mni != null ? mni.getTypeName() + "(" + mni.getType() + ")" : "null")
                .toString();

        ConnectivityJob.LOGGER.warn("ConnJob: " + log);

        // Only a connected network with readable info triggers a notification. The type is stored
        // after notifying, so lastNetworkType still holds the previous type while
        // notifyNetworkChange runs.
        if (ni != null && ni.isConnected()) {
            ConnectivityPoller.notifyNetworkChange(job.getApplicationContext(), ni);
            ConnectivityPoller.lastNetworkType = ni.getType();
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        NetworkInfo ni = job.connectivityManager.getNetworkInfo(network);
        TextBuilders.warnConcat("ConnJob: ",
                TextBuilders.newStringBuilder("Lost: ").append(ni != null ? ni.getTypeName() : network).toString(),
                ConnectivityJob.LOGGER);

        // If the lost network's info can't be read, only the log line is written and the poller is
        // not told. Otherwise the stored type is cleared before the poller gets a null info.
        if (ni != null){
            ConnectivityPoller.lastNetworkType = -1;
            ConnectivityPoller.notifyNetworkChange(job.getApplicationContext(), null);
        }
    }

}
