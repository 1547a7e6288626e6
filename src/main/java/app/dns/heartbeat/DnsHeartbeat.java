package app.dns.heartbeat;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.VpnServiceCallbacks;
import app.dns.DatResponseMapper;
import app.network.captiveprobe.SessionListener;

import app.packet.ip.Packet;

import java.net.InetSocketAddress;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;

/**
 * Shared heartbeat state read and written by DnsHeartbeatTask; the DNS id counter is the only
 * field guarded by a lock.
 */
public class DnsHeartbeat {
    public static final Logger LOG;
    public final WifiBondingConfig.DNSHeartbeatConfig config;
    public final SessionListener transport;
    public final DatResponseMapper tcpActivity;
    public final VpnServiceCallbacks connection;
    public InetSocketAddress primaryAddress;
    public InetSocketAddress secondaryAddress;
    public short currentId;
    public Packet lastQuery;
    public int lastAnsweredId;
    public int testCount;
    public int queryOffset;
    public ScheduledFuture<?> scheduledFuture;

    static {
        LOG = MoboLogger.INSTANCE.getLogger(DnsHeartbeat.class.getSimpleName());
    }

    public DnsHeartbeat(SessionListener transport, DatResponseMapper tcpActivity, VpnServiceCallbacks connection) {
        this.config = MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig();
        // Starts at 1 so the first id handed out is 2.
        this.currentId = 1;
        this.transport = transport;
        this.tcpActivity = tcpActivity;
        this.connection = connection;
    }

    // Advances the DNS id, wrapping back to 1 before it overflows a short
    public static short nextId(DnsHeartbeat hb) {
        short id;
        // Locked on the instance so concurrent callers never receive the same id.
        synchronized (hb) {
            // 32767 is the largest short; wrapping to 1 keeps ids positive and non-zero.
            if (hb.currentId >= 32767) {
                hb.currentId = 1;
            } else {
                hb.currentId = (short) (hb.currentId + 1);
            }
            id = hb.currentId;
        }
        return id;
    }

    public interface Listener {
    }
}
