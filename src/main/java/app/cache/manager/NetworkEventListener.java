/*
 * Receives network notifications: HTTP responses, errors, session events, toggles, detection
 * config updates and connect failures. isActive tells a composite whether responses should reach
 * the listener.
 */
package app.cache.manager;

import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.web.http.HttpResponse;

import java.net.SocketAddress;

public interface NetworkEventListener {
    void onResponse(HttpResponse httpResponse);

    void onError(Exception e);

    void onException(Exception e);

    void onEvent(int accessPointItemId, String sessionId, String event, String data);

    void onToggle(boolean state);

    void onConfigUpdate(FenraNixDetectionConfig config);

    boolean isActive();

    void onConnectFailed(SocketAddress socketAddress, Exception e);
}
