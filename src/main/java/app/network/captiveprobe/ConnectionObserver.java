package app.network.captiveprobe;

import com.velledex.agent.messaging.model.ConnectionType;

import java.net.InetAddress;
import java.util.List;

/**
 * Told by the path manager when a network comes up with its DNS servers, goes down, or
 * when the primary one changes (the DNS router, the packet manager, the connectivity listener).
 */
public interface ConnectionObserver {
    /** A network went down. */
    void onDisconnected(ConnectionType connectionType);

    /** The primary connection changed to connectionType. */
    void onClosed(ConnectionType connectionType);

    /** A network came up, with its DNS servers. */
    default void onConnected(ConnectionType connectionType, List<InetAddress> dnsAddresses) {
    }

    /** The DNS servers of a network that came up; by default handled as onConnected. */
    default void onAddresses(ConnectionType connectionType, List<InetAddress> dnsAddresses) {
        onConnected(connectionType, dnsAddresses);
    }
}
