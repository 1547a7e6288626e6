package app.dns;

import app.dns.heartbeat.DnsHeartbeat;
import app.packet.ip.Packet;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Sends a DNS query built outside the tun (the heartbeat) the way a client query goes.
 */
public interface DnsConnector {
    void onHeartbeat(InetSocketAddress source, InetSocketAddress destination, Packet query, boolean heartbeat) throws IOException;

    /** The heartbeat's listener: hands each query to the connector. */
    class Callback implements DnsHeartbeat.Listener {
        public final DnsConnector connector;

        public Callback(DnsConnector connector) {
            this.connector = connector;
        }
    }
}
