package app.packet.ip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * IP and UDP header for a datagram written to the tun (replies to the client, DNS heartbeats).
 */
public class UdpPacket extends IpPacket {

    public UdpPacket(InetAddress source, InetAddress dest) {
        super(source, dest, 8);
    }

    @Override
    public int getProtocol() {
        return 17;
    }

    /**
     * Fills both headers for the payload's remaining bytes; the UDP checksum is left 0 (allowed
     * for IPv4) unless computeChecksum is set, and always computed for IPv6.
     */
    public void fillHeader(int id, InetSocketAddress dest, InetSocketAddress source, ByteBuffer payload, boolean computeChecksum) {
        int length = 8 + payload.remaining();
        long sum = fillIpHeader(id, length);
        buffer.putShort(offset, (short) source.getPort());
        buffer.putShort(offset + 2, (short) dest.getPort());
        buffer.putShort(offset + 4, (short) length);
        buffer.putShort(offset + 6, (short) 0);
        if (computeChecksum || version == 6) {
            sum = checksum.add(sum, buffer, offset, 8);
            int value = (int) (~checksum.update(sum, payload, payload.position(), payload.remaining()) & 0xffff);
            buffer.putShort(offset + 6, (short) (value == 0 ? 0xffff : value));
        }
    }
}
