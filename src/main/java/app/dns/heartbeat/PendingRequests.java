package app.dns.heartbeat;

import com.velledex.utilities.logging.MoboLogger;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

/**
 * Outstanding DNS requests keyed by transaction id; the map is accessed under lock.
 */
public class PendingRequests {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PendingRequests.class.getSimpleName());
    public final Object lock = new Object();
    public final Map<Integer, PendingRequests.Request2> pending = new HashMap<>();
    public final Random random = new Random();

    /**
     * Removes and returns the request so a reply is matched at most once; null when the id is
     * unknown or already taken.
     */
    public PendingRequests.Request2 take(int transactionId) {
        synchronized (this.lock) {
            return pending.remove(transactionId);
        }
    }

    public static class Request2 {
        public int transactionId;
        public int sourcePort;
        public InetSocketAddress sourceAddress;
        public InetSocketAddress destinationAddress;
        public boolean tcp;
        public long sentAt;
        public long receivedAt;
        public long lastActivityAt;
        public long deadline;

        public Request2(int txId, int srcPort, InetSocketAddress srcAddr, InetSocketAddress destAddr, boolean tcp) {
            this.transactionId = txId;
            this.sourcePort = srcPort;
            this.sourceAddress = srcAddr;
            this.destinationAddress = destAddr;
            this.tcp = tcp;
        }
    }
}
