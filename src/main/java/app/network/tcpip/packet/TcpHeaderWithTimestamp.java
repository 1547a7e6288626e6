package app.network.tcpip.packet;

import java.net.InetAddress;

/**
 * Header of the SYN-ACK: the MSS option, then, when the client's SYN carried a timestamp, the
 * timestamp option echoing it.
 */
public class TcpHeaderWithTimestamp extends TcpHeader {
    public static final int MSS = 1400;
    public final long echoTs;

    public TcpHeaderWithTimestamp(InetAddress source, int sourcePort, InetAddress dest, int destPort, long echoTs) {
        super(source, sourcePort, dest, destPort, 36);
        this.echoTs = echoTs;
    }

    public TcpHeaderWithTimestamp(InetAddress source, int sourcePort, InetAddress dest, int destPort) {
        super(source, sourcePort, dest, destPort, 24);
        this.echoTs = 0;
    }

    @Override
    protected void fillOptions() {
        buffer.put(offset + 20, (byte) 2);
        buffer.put(offset + 21, (byte) 4);
        buffer.putShort(offset + 22, (short) MSS);
        if (length > 24) {
            buffer.put(offset + 24, (byte) 8);
            buffer.put(offset + 25, (byte) 10);
            buffer.putInt(offset + 26, (int) System.currentTimeMillis());
            buffer.putInt(offset + 30, (int) echoTs);
            buffer.put(offset + 34, (byte) 1);
            buffer.put(offset + 35, (byte) 1);
        }
    }
}
