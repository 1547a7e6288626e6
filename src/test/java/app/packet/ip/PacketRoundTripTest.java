package app.packet.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.network.tcpip.packet.TcpHeaderWithTimestamp;
import app.network.tcpip.packet.TlsHelloParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SNIHostName;

import org.junit.Test;

/** Headers written for the tun parse back with valid checksums; a real ClientHello gives its SNI. */
public class PacketRoundTripTest {

    private static ByteBuffer join(IpPacket header, ByteBuffer payload) {
        ByteBuffer packet = ByteBuffer.allocate(header.buffer.limit() + payload.remaining());
        packet.put(header.buffer.duplicate()).put(payload.duplicate()).flip();
        return packet;
    }

    private static long sum(ByteBuffer b, int from, int to) {
        return new IpPacket.Checksum().add(0, b, from, to - from);
    }

    @Test
    public void udpAndTcpHeadersParseBackWithValidChecksums() throws Exception {
        InetAddress server = InetAddress.getByName("10.1.2.3");
        InetAddress client = InetAddress.getByName("10.0.0.2");
        ByteBuffer dns = ByteBuffer.wrap(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 7});
        UdpPacket udp = new UdpPacket(server, client);
        udp.fillHeader(7, new InetSocketAddress(client, 40000), new InetSocketAddress(server, 53), dns, true);
        ByteBuffer wire = join(udp, dns);

        Packet parsed = new Packet(wire);
        assertEquals(4, parsed.version);
        assertEquals(17, parsed.getProtocol());
        assertEquals(server, parsed.sourceAddress);
        assertEquals(client, parsed.destAddress);
        assertEquals(8 + 13, parsed.getLength());
        assertEquals(53, wire.getShort(parsed.offset) & 0xffff);
        assertEquals(0x1234, wire.getShort(parsed.offset + 8) & 0xffff);
        assertEquals(0xffff, IpPacket.Checksum.fold(sum(wire, 0, 20)));
        long pseudo = sum(wire, 12, 20) + 17 + parsed.getLength();
        assertEquals(0xffff, IpPacket.Checksum.fold(pseudo + sum(wire, 20, wire.limit())));

        TcpHeaderWithTimestamp tcp = new TcpHeaderWithTimestamp(server, 443, client, 40001, 99L);
        tcp.setWindow(70000);
        tcp.setSeqAckFlags(1, 1000L, 2000L, 18);
        Packet syn = new Packet(join(tcp, ByteBuffer.allocate(0)));
        assertEquals(6, syn.protocol);
        assertEquals(36, syn.getLength());
        ByteBuffer b = syn.buffer;
        assertEquals(1000, b.getInt(syn.offset + 4));
        assertEquals(2000, b.getInt(syn.offset + 8));
        assertEquals(0xffff, b.getShort(syn.offset + 14) & 0xffff);
        assertEquals(99, b.getInt(syn.offset + 30));
        long tcpPseudo = sum(b, 12, 20) + 6 + syn.getLength();
        assertEquals(0xffff, IpPacket.Checksum.fold(tcpPseudo + sum(b, 20, b.limit())));

        InetAddress v6 = InetAddress.getByName("fd00::1");
        UdpPacket udp6 = new UdpPacket(v6, InetAddress.getByName("fd00::2"));
        udp6.fillHeader(0, new InetSocketAddress("fd00::2", 5000), new InetSocketAddress(v6, 53), dns, false);
        Packet parsed6 = new Packet(join(udp6, dns));
        assertEquals(6, parsed6.ipVersion);
        assertEquals(40, parsed6.offset);
        assertEquals(v6, parsed6.sourceAddress);
        assertEquals(21, parsed6.getPayloadLength());
    }

    @Test
    public void sniReadFromClientHello() throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine("example.org", 443);
        engine.setUseClientMode(true);
        SSLParameters params = engine.getSSLParameters();
        params.setServerNames(java.util.Collections.singletonList(new SNIHostName("example.org")));
        engine.setSSLParameters(params);
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(ByteBuffer.allocate(0), out);
        out.flip();
        byte[] segment = new byte[out.remaining() + 5];
        out.get(segment, 5, out.remaining());

        StringBuilder sni = new StringBuilder();
        assertEquals(11, TlsHelloParser.parseSni(segment, 5, segment.length - 5, sni));
        assertEquals("example.org", sni.toString());
        assertEquals(0, TlsHelloParser.parseSni(new byte[] {'G', 'E', 'T', ' ', '/', ' '}, 0, 6, new StringBuilder()));
        assertTrue(TlsHelloParser.describeBytes(segment, 5, 4).contains("16 03"));
    }
}
