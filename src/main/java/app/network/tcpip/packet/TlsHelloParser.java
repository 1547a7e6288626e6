package app.network.tcpip.packet;

import com.velledex.net.packets.TCPPacket;

/**
 * Reads the server name (SNI) from a TLS ClientHello held in the first segment of a connection.
 */
public final class TlsHelloParser {

    private TlsHelloParser() {
    }

    /**
     * Appends the host name to sni and returns its length; 0 when the bytes are no complete
     * ClientHello or carry no server name. Bounds errors in a malformed hello end the parse.
     */
    public static int parseSni(byte[] data, int start, int length, StringBuilder sni) {
        int end = start + length;
        int p = start;
        // TLS record: type 22 (handshake), version, length
        if (length < 5 || data[p] != 22) {
            return 0;
        }
        end = Math.min(end, p + 5 + u16(data, p + 3));
        p += 5;
        // Handshake: type 1 (ClientHello), 3-byte length, version, 32 bytes random
        if (p + 38 > end || data[p] != 1) {
            return 0;
        }
        p += 4 + 2 + 32;
        p += 1 + (data[p] & 0xff); // session id
        if (p + 2 > end) {
            return 0;
        }
        p += 2 + u16(data, p); // cipher suites
        if (p + 1 > end) {
            return 0;
        }
        p += 1 + (data[p] & 0xff); // compression methods
        if (p + 2 > end) {
            return 0;
        }
        int extEnd = Math.min(end, p + 2 + u16(data, p));
        p += 2;
        while (p + 4 <= extEnd) {
            int type = u16(data, p);
            int extLength = u16(data, p + 2);
            p += 4;
            if (type == 0) {
                // server_name_list: 2-byte length, then entries of type, 2-byte length, name
                int q = p + 2;
                int listEnd = Math.min(p + extLength, extEnd);
                while (q + 3 <= listEnd) {
                    int nameType = data[q] & 0xff;
                    int nameLength = u16(data, q + 1);
                    q += 3;
                    if (nameType == 0 && q + nameLength <= listEnd) {
                        for (int i = 0; i < nameLength; i++) {
                            sni.append((char) (data[q + i] & 0xff));
                        }
                        return nameLength;
                    }
                    q += nameLength;
                }
                return 0;
            }
            p += extLength;
        }
        return 0;
    }

    /** True when the segment's payload opens with a TLS handshake record (content type 22). */
    public static boolean isTlsHandshake(TCPPacket packet) {
        return packet.getDataLength() > 0 && packet.packet.buffer.get(packet.getPayloadOffset()) == 22;
    }

    /**
     * Whether the TLS handshake still goes on: true until a segment opens with an application-data
     * record (content type 23).
     */
    public static boolean isHandshakeDone(TCPPacket packet) {
        return packet.getDataLength() == 0 || packet.packet.buffer.get(packet.getPayloadOffset()) != 23;
    }

    public static String describeBytes(byte[] data, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + length && i < data.length; i++) {
            if ((i - start) % 16 == 0) {
                sb.append('\n');
            }
            sb.append(String.format("%02x ", data[i] & 0xff));
        }
        return sb.toString();
    }

    private static int u16(byte[] data, int at) {
        return ((data[at] & 0xff) << 8) | (data[at + 1] & 0xff);
    }
}
