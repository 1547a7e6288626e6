/*
 * Holds the state of a periodic DNS heartbeat and schedules it. start cancels any earlier schedule
 * and runs a DnsHeartbeatTask with a fixed delay on one executor thread that all instances share.
 * The task reads and writes this object's fields directly, caching the query packet, the
 * nameserver pair and the DNS message offset. nextId hands out query ids under this object's
 * monitor. checkResponse records a reply's id so the next run can tell whether the last query was
 * answered.
 */
package app.dns.heartbeat;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.VpnServiceCallbacks;
import app.dns.VpnController;
import app.network.captiveprobe.SessionListener;

import app.packet.ip.Packet;
import app.preferences.Transformer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class DnsHeartbeat {
    public static final Logger LOG;
    public final WifiBondingConfig.DNSHeartbeatConfig config;
    public final SessionListener transport;
    public final VpnController tcpActivity;
    public final VpnServiceCallbacks connection;
    public InetSocketAddress primaryAddress;
    public InetSocketAddress secondaryAddress;
    /**
     * Id of the most recent query. It starts at 1, so the first nextId returns 2, and it stays
     * within 1..32767.
     */
    public short currentId;
    public Packet lastQuery;
    public int lastAnsweredId;
    public int testCount;
    public int queryOffset;
    public ScheduledFuture<?> scheduledFuture;

    /**
     * One scheduler thread serves all instances, so heartbeats of different DnsHeartbeat objects
     * run one after another.
     */
    public static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    static {
        LOG = MoboLogger.INSTANCE.getLogger(DnsHeartbeat.class.getSimpleName());
    }

    public DnsHeartbeat(SessionListener transport, VpnController tcpActivity, VpnServiceCallbacks connection) {
        this.config = MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig();
        this.currentId = 1;
        this.transport = transport;
        this.tcpActivity = tcpActivity;
        this.connection = connection;
    }

    // Advances the DNS id, wrapping back to 1 before it overflows a short
    public static short nextId(DnsHeartbeat hb) {
        short id;
        synchronized (hb) {
            // Wraps before the cast can go negative: 32766 gives 32767, and the call after that
            // gives 1.
            if (hb.currentId >= 32767) {
                hb.currentId = 1;
            } else {
                hb.currentId = (short) (hb.currentId + 1);
            }
            id = hb.currentId;
        }
        return id;
    }

    /**
     * Runs a DnsHeartbeatTask every heartbeat interval until stop; allowCheck says whether a
     * heartbeat may go now, serverSupplier gives the local and server address to use.
     */
    public synchronized void start(Transformer allowCheck, Transformer serverSupplier, Listener listener) {
        // Cancelling first means a second start replaces the schedule instead of running two
        // tasks.
        stop();
        long interval = config.getDnsHeartbeatIntervalMS();
        // The first run comes one interval after start, and each later run one interval after the
        // previous run ends.
        scheduledFuture = EXECUTOR.scheduleWithFixedDelay(new DnsHeartbeatTask(this, allowCheck, serverSupplier, listener),
                interval, interval, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (scheduledFuture != null) {
            // Passing false lets a run already in progress finish rather than interrupting it.
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
    }

    /** Notes the id of an answered heartbeat (the reply's id is already the query's own). */
    public void checkResponse(ByteBuffer response) {
        // Reads the two bytes at absolute index 0, whatever the buffer's position. Sign extension
        // leaves ids up to 32767 unchanged, so they compare equal with currentId.
        lastAnsweredId = response.getShort(0);
    }

    public interface Listener {
    }
}
