/*
 * Receives the events and state of a DCP test run. DcpTestThread calls setTestSkipped with null
 * when it is told to clear on finish, then always reports the outcome through onResult and passes
 * its message callback along.
 */
package app.network.captiveprobe;

import com.velledex.utilities.NetworkTrafficRedirectingState;

import app.preferences.Callback;
import app.preferences.ConnectionInfo;
import app.preferences.Transformer;

public interface DcpTestCallback {
    void onStart();

    void onDelay(long delayMS);

    void onRedirectState(NetworkTrafficRedirectingState state);

    void onMessage(String message);

    void onStop();

    void onResult(boolean result, Callback<String> notifyMessage);

    boolean isActive();

    void setRedirectListener(Transformer<Void, NetworkTrafficRedirectingState> listener);

    Boolean getState();

    void onReset();

    void onNetworkInfo(ConnectionInfo connectionInfo);

    void setTestSkipped(Boolean state);
}
