package app.network.tcpip.packet;

import app.packet.ip.IpPacket;

import java.net.InetAddress;

/**
 * IP and TCP header of a segment written back to the client through the tun. length is the TCP
 * header length; options, when a subclass has them, start at offset + 20.
 */
public class TcpHeader extends IpPacket {
    public final int length;
    public final int sourcePort;
    public final int destPort;
    public int window;

    public TcpHeader(InetAddress source, int sourcePort, InetAddress dest, int destPort, int length) {
        super(source, dest, length);
        this.length = length;
        this.sourcePort = sourcePort;
        this.destPort = destPort;
    }

    @Override
    public int getProtocol() {
        return 6;
    }

    public void setWindow(int window) {
        this.window = Math.max(0, Math.min(window, 0xffff));
    }

    /** Writes the option bytes between offset + 20 and offset + length. */
    protected void fillOptions() {
    }

    /**
     * Fills the headers for a segment carrying payloadLength bytes and returns the unfolded sum
     * of the pseudo-header and the TCP header; the caller adds the payload and stores the
     * complement at offset + 16.
     */
    public long computeChecksum(int id, long seq, long ack, int flags, int payloadLength) {
        long sum = fillIpHeader(id, length + payloadLength);
        buffer.putShort(offset, (short) sourcePort);
        buffer.putShort(offset + 2, (short) destPort);
        buffer.putInt(offset + 4, (int) seq);
        buffer.putInt(offset + 8, (int) ack);
        buffer.put(offset + 12, (byte) ((length / 4) << 4));
        buffer.put(offset + 13, (byte) flags);
        buffer.putShort(offset + 14, (short) window);
        buffer.putShort(offset + 16, (short) 0);
        buffer.putShort(offset + 18, (short) 0);
        fillOptions();
        return checksum.add(sum, buffer, offset, length);
    }

    /** Fills the headers of a segment without payload, checksum included. */
    public void setSeqAckFlags(int id, long seq, long ack, int flags) {
        long sum = computeChecksum(id, seq, ack, flags, 0);
        buffer.putShort(offset + 16, (short) (~IpPacket.Checksum.fold(sum) & 0xffff));
        buffer.rewind();
    }
}
