package app.network.tcpip.packet;

import java.net.InetAddress;

/**
 * TCP header with the timestamp option (RFC 7323): TSval at offset + 22, TSecr (the client's
 * last timestamp) at offset + 26. TSval follows the client's clock: the echoed value plus the
 * time since it arrived.
 */
public class TcpTimestampHeader extends TcpHeader {
    public long echoTs;
    public long lastRx;

    public TcpTimestampHeader(InetAddress source, int sourcePort, InetAddress dest, int destPort) {
        super(source, sourcePort, dest, destPort, 32);
    }

    public void setEchoTs(long echoTs) {
        this.echoTs = echoTs;
    }

    public void setLastRx(long lastRx) {
        this.lastRx = lastRx;
    }

    @Override
    protected void fillOptions() {
        long now = System.currentTimeMillis();
        buffer.put(offset + 20, (byte) 8);
        buffer.put(offset + 21, (byte) 10);
        buffer.putInt(offset + 22, (int) (echoTs + (lastRx > 0 ? now - lastRx : 0)));
        buffer.putInt(offset + 26, (int) echoTs);
        buffer.put(offset + 30, (byte) 1);
        buffer.put(offset + 31, (byte) 1);
    }
}
