/*
 * Contract for a network path: reports availability, metering and roaming, holds an enabled
 * switch, and decides whether a request, redirect or connection may proceed.
 */
package app.preferences;

import com.velledex.web.http.HttpRequest;

public interface NetworkPolicy {

    boolean isAvailable();

    String getLabel();

    boolean isEnabled();

    boolean isMetered();

    boolean isRoaming();

    boolean isReady();

    void setEnabled(boolean enabled);

    boolean allowRequest(Integer agentId, String agentCapability, HttpRequest request);

    boolean allowRedirect(Integer agentId, String agentCapability, HttpRequest request);

    boolean allowConnection(ConnectionInfo connectionInfo);

}
