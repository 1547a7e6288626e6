package app.cache.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.utilities.NetworkTrafficRedirectingState;

/**
 * The Secure Wi-Fi state machine's network poll: the active network at the time of the poll and
 * the traffic redirect state it was taken in.
 */
public class ValroVoTask implements NetworkState {
    public final Object redirectState;
    public final NetworkInfo activeNetwork;

    public ValroVoTask(Context context, Object redirectState) {
        this.redirectState = redirectState;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.activeNetwork = manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * Polls taken while the redirect is still starting say nothing yet about the network it uses.
     */
    public boolean shouldSkip() {
        return redirectState == NetworkTrafficRedirectingState.STARTING;
    }

    @Override
    public boolean isConnected() {
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public boolean hasNetworkType() {
        return activeNetwork != null;
    }

    @Override
    public int getNetworkType() {
        return activeNetwork.getType();
    }
}
