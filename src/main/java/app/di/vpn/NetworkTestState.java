package app.di.vpn;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * The VPN service's network test for the current connection: 0 not tested, 3 testing, 1 network
 * ok, 2 network blocked; reset when the connection type changes or the VPN interface closes.
 */
public class NetworkTestState {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(NetworkTestState.class.getSimpleName());

    public final AtomicInteger resultState = new AtomicInteger();
    public ConnectionType connectionType;
    public long lastChangeTime;
    public boolean noConnectivityAll;
    public boolean noCellularConnectivity;

    public AtomicInteger testState() {
        return resultState;
    }

    public void reset() {
        resultState.set(0);
    }

    public String describe() {
        return String.valueOf(connectionType);
    }
}
