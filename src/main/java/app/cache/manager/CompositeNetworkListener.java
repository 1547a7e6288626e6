/*
 * Passes each network event to every registered listener in list order, so several
 * NetworkEventListener instances can be driven as one. Only HTTP responses are filtered by each
 * listener's isActive. Errors, exceptions, events, toggles, config updates and connect failures
 * reach all listeners. The composite counts as active when any member is active.
 */
package app.cache.manager;

import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class CompositeNetworkListener implements NetworkEventListener {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CompositeNetworkListener.class.getSimpleName());
    /**
     * Callers add listeners to this public list directly. An exception thrown by one listener
     * stops delivery to the listeners after it.
     */
    public final List<NetworkEventListener> listeners = new ArrayList<>();


    @Override
    public void onResponse(HttpResponse httpResponse) {
        for (NetworkEventListener listener : listeners) {

            // Inactive listeners miss HTTP responses only.
            if (!listener.isActive()) {
                continue;
            }
            listener.onResponse(httpResponse);
        }
    }


    @Override
    public void onError(Exception e) {
        for (NetworkEventListener listener : listeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onException(Exception e) {
        for (NetworkEventListener listener : listeners) {
            listener.onException(e);
        }
    }


    @Override
    public void onEvent(int accessPointItemId, String sessionId, String event, String data) {
        for (NetworkEventListener listener : listeners) {
            listener.onEvent(accessPointItemId, sessionId, event, data);
        }
    }


    @Override
    public void onToggle(boolean enabled) {
        for (NetworkEventListener listener : listeners) {
            listener.onToggle(enabled);
        }
    }


    @Override
    public void onConfigUpdate(FenraNixDetectionConfig config) {
        for (NetworkEventListener listener : listeners) {
            listener.onConfigUpdate(config);
        }
    }


    @Override
    public boolean isActive() {
        // Returns true at the first active listener. An empty list gives false.
        for (NetworkEventListener listener : listeners) {
            if (listener.isActive()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnectFailed(SocketAddress socketAddress, Exception e) {
        for (NetworkEventListener listener : listeners) {
            listener.onConnectFailed(socketAddress, e);
        }
    }
}
