package app.packet.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * An IPv4 or IPv6 packet read from the tun, parsed in place: offset is where the TCP/UDP/ICMP
 * header starts in buffer, and getLength() is the length from there to the end of the packet.
 */
public class Packet {
    public final ByteBuffer buffer;
    public final int version;
    public final int ipVersion;
    public final int protocol;
    public final int offset;
    public final int totalLength;
    public final InetAddress sourceAddress;
    public final InetAddress destAddress;

    public Packet(ByteBuffer buffer) throws UnknownHostException {
        this.buffer = buffer;
        version = (buffer.get(0) >> 4) & 0xf;
        ipVersion = version;
        byte[] src;
        byte[] dst;
        if (version == 4) {
            offset = (buffer.get(0) & 0xf) * 4;
            protocol = buffer.get(9) & 0xff;
            totalLength = Math.min(buffer.getShort(2) & 0xffff, buffer.limit());
            src = new byte[4];
            dst = new byte[4];
            copy(12, src);
            copy(16, dst);
        } else if (version == 6) {
            offset = 40;
            protocol = buffer.get(6) & 0xff;
            totalLength = Math.min(40 + (buffer.getShort(4) & 0xffff), buffer.limit());
            src = new byte[16];
            dst = new byte[16];
            copy(8, src);
            copy(24, dst);
        } else {
            throw new UnknownHostException("Unknown IP version " + version);
        }
        sourceAddress = InetAddress.getByAddress(src);
        destAddress = InetAddress.getByAddress(dst);
    }

    private void copy(int at, byte[] into) {
        for (int i = 0; i < into.length; i++) {
            into[i] = buffer.get(at + i);
        }
    }

    /** Bytes from the transport header to the end of the packet. */
    public int getLength() {
        return totalLength - offset;
    }

    public int getPayloadLength() {
        return getLength();
    }

    public int getProtocol() {
        return protocol;
    }

    @Override
    public String toString() {
        return "IPv" + version + " proto=" + protocol + " " + sourceAddress + " -> " + destAddress + " len=" + totalLength;
    }
}
