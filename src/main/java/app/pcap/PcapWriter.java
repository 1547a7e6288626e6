package app.pcap;

import com.velledex.net.packets.TCPPacket;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.FileUtils;

import app.packet.ip.IpPacket;
import app.packet.ip.Packet;
import app.packet.ip.TcpPacket;
import app.packet.ip.UdpPacket;

import io.pkts.protocol.Protocol;

import j.a.b.c;
import j.a.b.e_2;
import j.a.e.g.d_2;
import j.a.e.g.f_2;
import j.a.e.g.g_2;
import j.a.e.g.h_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;

/**
 * Writes IPv4/IPv6 TCP and UDP packets to a pcap file with a fake Ethernet header; all output
 * writes share one lock.
 */
public class PcapWriter implements PacketWriter {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PcapWriter.class.getSimpleName());
    // Ethernet header with zeroed MAC addresses and EtherType 0x0800
    public static final byte[] ethernetHeaderTemplate = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0 };
    public j.a.a pcapOutput;
    public final Object lock = new Object();
    public final c ethernetHeader;

    public PcapWriter() {
        // The frame code needs its own copy of the 14-byte template.
        if (ethernetHeaderTemplate != null && ethernetHeaderTemplate.length != 0) {
            byte[] copy = new byte[ethernetHeaderTemplate.length];
            System.arraycopy(ethernetHeaderTemplate, 0, copy, 0, ethernetHeaderTemplate.length);
            this.ethernetHeader = new e_2(copy);
        } else {
            throw new IllegalArgumentException("the buffer cannot be null or empty");
        }
    }

    public final j.a.e.a buildIpPacket(ByteBuffer ip, int length, int version) throws IOException {
        long now = System.currentTimeMillis();
        // Pcap record header is 16 bytes; the length fields are left for the writer.
        byte[] _frame = new byte[16];

        // record timestamp: seconds, then microseconds
        e_2 frame = new e_2(_frame);
        frame.t(0, now / 1000L);
        // e.g. now=1234567 ms gives 1234 s and 567000 µs.
        frame.t(4, now % 1000L * 1000L);
        j.a.c.b buf = new j.a.c.b(ByteOrder.LITTLE_ENDIAN, frame);
        j.a.e.g.e_2 canvas = new j.a.e.g.e_2(buf, null);
        // Ethernet II header: two 6-byte MACs plus a 2-byte EtherType, 14 bytes.
        if (ethernetHeader.capacity() != 14) {
            throw new IllegalArgumentException("Not enough bytes to create this header");
        }
        d_2 eth = new d_2(Protocol.ETHERNET_II, canvas, ethernetHeader, null);
        // Anything other than version 4 is written as IPv6; length is the IP header size taken
        // from the packet offset.
        j.a.e.a h = version == 4
                ? new j.a.e.g.b(eth, j.a.b.d_2.b(ip.array(), 0, length), 0, null)
                : new j.a.e.g.c(eth, j.a.b.d_2.b(ip.array(), 0, length), 6, null);

        return h;
    }

    public void open(File file) throws FileNotFoundException {
        if (file.exists()) {
            // Keeps up to three older captures before the file is overwritten.
            int rotated = FileUtils.rotateBackups(file.getPath(), 3);
            if (rotated < 1) {
                LOG.error("Unable to rotate pcap files");
            }
        }

        FileOutputStream fos = new FileOutputStream(file, false);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        synchronized (lock) {
            // Only the first open sets the output; later calls open and truncate the file but keep
            // writing to the earlier stream.
            if (pcapOutput == null) {
                pcapOutput = j.a.a.a(j.a.c.a.a(), bos);
            }
        }
        LOG.warn("Pcap file: {}", file);
    }

    public void writePacket(IpPacket ipPacket, ByteBuffer payload) throws IOException {
        g_2 frame = null;

        switch (ipPacket.getProtocol()) {
            case 6: {
                if (ipPacket instanceof TcpPacket) {
                    TcpPacket tcpPacket = (TcpPacket) ipPacket;

                    j.a.e.a header = this.buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);
                    // TCP header spans from the IP header end for the packet's header length.
                    c tcpHead = j.a.b.d_2.b(ipPacket.buffer.array(), ipPacket.offset, ipPacket.offset + tcpPacket.length);
                    c tcpData = null;

                    if (payload != null) {
                        tcpData = j.a.b.d_2.b(payload.array(), payload.position(), payload.position() + payload.remaining());
                    }

                    frame = new f_2(header, tcpHead, null, tcpData);
                }
                break;
            }

            case 17: {
                if (ipPacket instanceof UdpPacket) {
                    j.a.e.a header = buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);
                    // A UDP header is always 8 bytes.
                    c udpHead = j.a.b.d_2.b(ipPacket.buffer.array(), ipPacket.offset, ipPacket.offset + 8);
                    c udpData = null;

                    if (payload != null) {
                        udpData = j.a.b.d_2.b(payload.array(), payload.position(), payload.position() + payload.remaining());
                    }

                    frame = new h_2(header, udpHead, udpData);
                }
                break;
            }

            default:
                LOG.warn("Unhandled protocol: {}", ipPacket.getProtocol());
        }

        // Frame stays null for other protocols or mismatched packet types, and then nothing is
        // written.
        synchronized (lock) {
            if (pcapOutput != null && frame != null) {
                pcapOutput.b(frame);
            }
        }
    }

    public void writeTcpPacket(Packet ipPacket, TCPPacket tcpPacket) throws IOException {
        f_2 frame = null;

        switch (ipPacket.protocol) {
            case 6: {
                ByteBuffer backbone = tcpPacket.packet.buffer;
                j.a.e.a ip = this.buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);

                c tcpHead = j.a.b.d_2.b(backbone.array(), ipPacket.offset, ipPacket.offset + tcpPacket.headerLength);
                c tcpData = null;

                if (tcpPacket.dataLength != 0) {
                    tcpData = j.a.b.d_2.b(backbone.array(), tcpPacket.getPayloadOffset(), tcpPacket.getPayloadOffset() + tcpPacket.dataLength);
                }

                frame = new f_2(ip, tcpHead, null, tcpData);
                break;
            }

            default:
                LOG.warn("Unhandled protocol: {}", ipPacket.protocol);
        }

        synchronized (lock) {
            if (pcapOutput != null && frame != null) {
                pcapOutput.b(frame);
            }
        }
    }

    public void writeUdpPacket(Packet ipPacket, ByteBuffer backbone) throws IOException {
        h_2 frame = null;

        switch (ipPacket.protocol) {
            case 17: {
                j.a.e.a ip = this.buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);
                c udpHead = j.a.b.d_2.b(backbone.array(), ipPacket.offset, ipPacket.offset + 8);
                c udpData = null;

                if (ipPacket.getPayloadLength() != 0) {
                    // End index is absolute, so the payload length is added to the offset.
                    udpData = j.a.b.d_2.b(backbone.array(), ipPacket.offset + 8, ipPacket.getPayloadLength() + ipPacket.offset);
                }

                frame = new h_2(ip, udpHead, udpData);
                break;
            }

            default:
                LOG.warn("Unhandled protocol: {}", ipPacket.protocol);
        }

        synchronized (lock) {
            if (pcapOutput != null && frame != null) {
                pcapOutput.b(frame);
            }
        }
    }
}
