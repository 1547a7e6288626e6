/*
 * Runs one heartbeat check per scheduled tick. A run sends only when the transport has pending
 * data, the link looks idle and allowCheck agrees. It then asks serverSupplier for a two-address
 * nameserver pair. On the first send, or when either address object changes, it builds and caches
 * a fresh A query on the owner; otherwise it rewrites the cached packet's DNS id. The packet then
 * goes to the listener's connector.
 */
package app.dns.heartbeat;

import app.dns.DnsConnector;
import app.preferences.Assertions;
import app.preferences.Transformer;

import app.packet.ip.Packet;
import app.packet.ip.UdpPacket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsHeartbeatTask implements Runnable {
    public final DnsHeartbeat owner;
    public final Transformer allowCheck;
    public final Transformer serverSupplier;
    public final DnsHeartbeat.Listener listener;

    public DnsHeartbeatTask(DnsHeartbeat owner, Transformer allowCheck, Transformer serverSupplier, DnsHeartbeat.Listener listener) {
        this.owner = owner;
        this.allowCheck = allowCheck;
        this.serverSupplier = serverSupplier;
        this.listener = listener;
    }

    /**
     * True only when the connection is absent or connected, and the transport value is nonzero.
     * More than the connect idle threshold must have passed since that value, and less than the
     * TCP idle threshold since the last TCP activity. For example, now 10000, values 4000 and
     * 8000, and thresholds 5000 and 3000 give gaps of 6000 and 2000, and both pass.
     */
    public boolean isIdle() {
        long lastActivity = owner.transport.getTotalBytes();
        long lastTcpActivity = owner.tcpActivity.getLastTcpActivityTimestamp();
        long now = System.currentTimeMillis();

        return (owner.connection == null || owner.connection.isConnected())
                && lastActivity != 0
                && ((now - lastActivity) > owner.config.getConnectIdleThresholdMS())
                && ((now - lastTcpActivity) < owner.config.getTcpIdleThresholdMS());
    }

    public Packet buildQuery(String query) throws TextParseException, UnknownHostException {
        // The name is resolved against the root, so it is absolute even without a trailing dot. A
        // bad name throws TextParseException, which run handles.
        Record record = Record.newRecord(Name.fromString(query, Name.root), Type.A, DClass.IN);
        Message message = Message.newQuery(record);
        message.getHeader().setID(DnsHeartbeat.nextId(owner));

        ByteBuffer buffer = ByteBuffer.wrap(message.toWire());
        UdpPacket udpPacket = new UdpPacket(owner.secondaryAddress.getAddress(), owner.primaryAddress.getAddress());

        udpPacket.fillHeader(0, owner.primaryAddress, owner.secondaryAddress, buffer, true);

        // IP/UDP headers followed by the DNS message; the message start is kept so its id can be rewritten later
        ByteBuffer packetBuffer = ByteBuffer.allocate(buffer.capacity() + udpPacket.offset + 8);
        packetBuffer.put(udpPacket.buffer.array());
        // Marks where the DNS message starts; its first two bytes are the id that run overwrites.
        // The allocation assumes the header array is exactly offset + 8 bytes long, or the put
        // overflows.
        owner.queryOffset = packetBuffer.position();
        packetBuffer.put(buffer.array());
        packetBuffer.rewind();
        return new Packet(packetBuffer);
    }

    @Override
    public void run() {
        Assertions.checkCondition(allowCheck != null);

        // The checks short-circuit, so allowCheck is called only when there is pending data and
        // the link is idle. The log below evaluates all three again.
        boolean allow = owner.transport.hasPendingData() && isIdle() && ((Boolean) allowCheck.func(null));
        if (owner.LOG.isInfoEnabled()) {
            owner.LOG.info("DNS heartbeat {}: allow={} active={} idle={}", allow, owner.transport.hasPendingData(), isIdle(), allowCheck.func(null));
        }

        if (allow) {
            try {
                String hbQuery = owner.config.getDnsHeartbeatQuery();

                // Every 30th allowed run resets the counter before logging, so the logged count is
                // 0.
                if (++owner.testCount % 30 == 0) {
                    owner.testCount = 0;
                    owner.LOG.warn("Testing DNS " + owner.testCount);
                }

                InetSocketAddress[] nameservers = (InetSocketAddress[]) serverSupplier.func(null);
                // A null pair skips this run without sending.
                if (nameservers != null) {
                    Assertions.checkCondition(nameservers.length == 2);

                    InetSocketAddress primary = nameservers[0];
                    InetSocketAddress secondary = nameservers[1];

                    // Compares references, not equals, so a supplier that returns new but equal
                    // address objects causes a rebuild on every run.
                    if (owner.lastQuery == null || primary != owner.primaryAddress || secondary != owner.secondaryAddress) {
                        owner.primaryAddress = primary;
                        owner.secondaryAddress = secondary;
                        owner.lastQuery = buildQuery(hbQuery);
                    } else {
                        // currentId is still the id of the last query sent, so a mismatch means
                        // checkResponse did not record its reply.
                        if (owner.lastAnsweredId != owner.currentId) {
                            owner.LOG.warn("Last heartbeat unanswered: {} != {}", owner.lastAnsweredId, owner.currentId);
                        }

                        // reuse the cached query with a fresh DNS id
                        owner.lastQuery.buffer.putShort(owner.queryOffset, DnsHeartbeat.nextId(owner));
                    }

                    ((DnsConnector.Callback) listener).connector.onHeartbeat(owner.primaryAddress, owner.secondaryAddress, owner.lastQuery, true);
                }
            } catch (TextParseException e) {
                owner.LOG.error(new StringBuilder("Bad DNS query ").append(owner.config.getDnsHeartbeatQuery()).toString());
                Assertions.checkConditionWithMessage(false, "Bad DNS query " + owner.config.getDnsHeartbeatQuery());
            } catch (IOException e) {
                owner.LOG.warn("Error sending DNS request", e);
            }

        }
    }
}
