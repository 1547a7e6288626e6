package app.packet.ip;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Header of a packet written to the tun: the IP header and the transport header that follows it
 * at offset; the payload goes out after it in a gathering write. payload is the header buffer
 * that the VPN writes.
 */
public abstract class IpPacket {
    public final int version;
    public final int offset;
    public final ByteBuffer buffer;
    public final ByteBuffer payload;
    public final Checksum checksum = new Checksum();
    public final byte[] sourceBytes;
    public final byte[] destBytes;

    protected IpPacket(InetAddress source, InetAddress dest, int transportHeaderLength) {
        version = source instanceof Inet6Address ? 6 : 4;
        offset = version == 4 ? 20 : 40;
        buffer = ByteBuffer.allocate(offset + transportHeaderLength);
        payload = buffer;
        sourceBytes = source.getAddress();
        destBytes = dest.getAddress();
    }

    public abstract int getProtocol();

    /**
     * Writes the IP header for a transport segment of the given length (header and data) and
     * returns the unfolded sum of the transport pseudo-header.
     */
    public final long fillIpHeader(int id, int segmentLength) {
        buffer.clear();
        if (version == 4) {
            buffer.put(0, (byte) 0x45);
            buffer.put(1, (byte) 0);
            buffer.putShort(2, (short) (offset + segmentLength));
            buffer.putShort(4, (short) id);
            buffer.putShort(6, (short) 0x4000); // don't fragment
            buffer.put(8, (byte) 64);
            buffer.put(9, (byte) getProtocol());
            buffer.putShort(10, (short) 0);
            buffer.position(12);
            buffer.put(sourceBytes);
            buffer.put(destBytes);
            buffer.putShort(10, (short) (~Checksum.fold(checksum.add(0, buffer, 0, 20)) & 0xffff));
        } else {
            buffer.putInt(0, 0x60000000);
            buffer.putShort(4, (short) segmentLength);
            buffer.put(6, (byte) getProtocol());
            buffer.put(7, (byte) 64);
            buffer.position(8);
            buffer.put(sourceBytes);
            buffer.put(destBytes);
        }
        buffer.clear();
        long sum = checksum.add(0, sourceBytes);
        sum = checksum.add(sum, destBytes);
        return sum + getProtocol() + segmentLength;
    }

    /** Internet checksum (RFC 1071) arithmetic over big-endian 16-bit words. */
    public static class Checksum {
        public long add(long sum, byte[] data) {
            return add(sum, ByteBuffer.wrap(data), 0, data.length);
        }

        public long add(long sum, ByteBuffer data, int start, int length) {
            int end = start + length;
            int i = start;
            for (; i + 1 < end; i += 2) {
                sum += ((data.get(i) & 0xff) << 8) | (data.get(i + 1) & 0xff);
            }
            if (i < end) {
                sum += (data.get(i) & 0xff) << 8;
            }
            return sum;
        }

        /** Adds the bytes to the sum and returns it folded to 16 bits (not yet complemented). */
        public long update(long sum, ByteBuffer data, int start, int length) {
            return fold(add(sum, data, start, length));
        }

        public static long fold(long sum) {
            while ((sum >> 16) != 0) {
                sum = (sum & 0xffff) + (sum >> 16);
            }
            return sum;
        }
    }
}
