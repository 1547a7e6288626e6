/*
 * Holds the proxy server IP shared between the reachability probe and later socket connections,
 * plus flags read by other code. setServerAddress stores only the IP part of a probed socket
 * address. resolveSocketAddress pairs that IP with whatever port the caller asks for, and throws
 * UnknownHostException until an address has been stored.
 */
package app.network.captiveprobe;

import com.velledex.utilities.logging.MoboLogger;

import app.preferences.Assertions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public class DcpAddressState {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DcpAddressState.class.getName());

    public final AtomicBoolean resolved = new AtomicBoolean(false);
    public final AtomicReference<InetAddress> serverAddress = new AtomicReference<>();
    /**
     * Set by DcpTestThread.run: true when forwarding is off and no test ran.
     */
    public final AtomicBoolean testSkipped = new AtomicBoolean(false);

    public InetSocketAddress resolveSocketAddress(int port) throws UnknownHostException {
        Assertions.checkCondition(serverAddress.get() != null);
        if (serverAddress.get() == null)
            throw new UnknownHostException("Server not resolved");
        return new InetSocketAddress(serverAddress.get(), port);
    }

    public void setServerAddress(InetSocketAddress address) {
        logger.info("DCP address={}", address);
        serverAddress.set(address.getAddress());
    }
}
