/*
 * Tracks DNS queries in flight under a random 16-bit id chosen by put, so replies can be matched
 * back to the client's query. Every map access goes through the single lock object. take removes
 * an entry, so a reply matches only once; get looks without removing.
 */
package app.dns.heartbeat;

import com.velledex.utilities.logging.MoboLogger;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

public class PendingRequests {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PendingRequests.class.getSimpleName());
    public final Object lock = new Object();
    public final Map<Integer, PendingRequests.Request> pending = new HashMap<>();
    public final Random random = new Random();

    public PendingRequests.Request take(int transactionId) {
        synchronized (this.lock) {
            return pending.remove(transactionId);
        }
    }

    public PendingRequests.Request get(int transactionId) {
        synchronized (this.lock) {
            return pending.get(transactionId);
        }
    }

    /**
     * Records a query under a fresh id that is not pending yet; the caller puts that id
     * (Request.sourcePort) into the query so the reply can be matched, and restores the client's
     * id (Request.transactionId) in the reply.
     */
    public PendingRequests.Request put(int clientId, InetSocketAddress source, InetSocketAddress destination, boolean tcp) {
        synchronized (this.lock) {
            int id;
            do {
                // nextInt(0xffff) gives 0..65534, so ids run 1..65535 and 0 is never used. The
                // loop draws again while the id is already pending.
                id = random.nextInt(0xffff) + 1;
            } while (pending.containsKey(id));
            PendingRequests.Request request = new PendingRequests.Request(clientId, id, source, destination, tcp);
            pending.put(id, request);
            return request;
        }
    }

    /** Removes the request; true only if it was still pending. */
    public boolean take(PendingRequests.Request request) {
        synchronized (this.lock) {
            // The two-argument remove needs this same request under that id, so a stale request
            // cannot remove a newer one that received the same id.
            return pending.remove(request.sourcePort, request);
        }
    }

    public void logContents() {
        synchronized (this.lock) {
            for (PendingRequests.Request r : pending.values()) {
                LOG.debug("dnsMap: lid={} rid={} {} -> {} tcp={}", r.transactionId, r.sourcePort, r.sourceAddress, r.destinationAddress, r.tcp);
            }
        }
    }

    /**
     * transactionId is the client's own id and sourcePort the generated map key. The four time
     * fields start at 0, and no method here sets them.
     */
    public static class Request {
        public int transactionId;
        public int sourcePort;
        public InetSocketAddress sourceAddress;
        public InetSocketAddress destinationAddress;
        public boolean tcp;
        public long sentAt;
        public long receivedAt;
        public long lastActivityAt;
        public long deadline;

        public Request(int txId, int srcPort, InetSocketAddress srcAddr, InetSocketAddress destAddr, boolean tcp) {
            this.transactionId = txId;
            this.sourcePort = srcPort;
            this.sourceAddress = srcAddr;
            this.destinationAddress = destAddr;
            this.tcp = tcp;
        }
    }
}
