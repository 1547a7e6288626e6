/*
 * Writes IP packets as Ethernet-framed records to a pcap file using the pkts library. open rotates
 * an existing file, truncates it and creates the output stream; until then, the write methods
 * build frames but drop them. Each write wraps the packet's own byte arrays in pkts objects: a
 * time-stamped record header, a fixed Ethernet header, the IP header, then a TCP or UDP header and
 * payload slice. Other protocols are logged and skipped, and stream writes are serialized on lock.
 */
package app.pcap;

import com.velledex.net.packets.TCPPacket;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.FileUtils;

import app.packet.ip.IpPacket;
import app.packet.ip.Packet;
import app.network.tcpip.packet.TcpHeader;
import app.packet.ip.UdpPacket;

import io.pkts.protocol.Protocol;

import io.pkts.PcapOutputStream;
import io.pkts.buffer.Buffer;
import io.pkts.buffer.Buffers;
import io.pkts.frame.PcapGlobalHeader;
import io.pkts.frame.PcapRecordHeader;
import io.pkts.packet.IPPacket;
import io.pkts.packet.impl.IPv4PacketImpl;
import io.pkts.packet.impl.IPv6PacketImpl;
import io.pkts.packet.impl.MACPacketImpl;
import io.pkts.packet.impl.PCapPacketImpl;
import io.pkts.packet.impl.TcpPacketImpl;
import io.pkts.packet.impl.TransportPacketImpl;
import io.pkts.packet.impl.UdpPacketImpl;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;

public class PcapWriter implements PacketWriter {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(PcapWriter.class.getSimpleName());
    // Ethernet header with zeroed MAC addresses and EtherType 0x0800
    public static final byte[] ethernetHeaderTemplate = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0 };
    public PcapOutputStream pcapOutput;
    /**
     * Guards pcapOutput, so open and concurrent writes never interleave frames.
     */
    public final Object lock = new Object();
    public final Buffer ethernetHeader;

    public PcapWriter() {
        // The 14-byte constant always takes this branch. The copy gives each writer its own array
        // behind ethernetHeader.
        if (ethernetHeaderTemplate != null && ethernetHeaderTemplate.length != 0) {
            byte[] copy = new byte[ethernetHeaderTemplate.length];
            System.arraycopy(ethernetHeaderTemplate, 0, copy, 0, ethernetHeaderTemplate.length);
            this.ethernetHeader = Buffers.wrap(copy);
        } else {
            throw new IllegalArgumentException("the buffer cannot be null or empty");
        }
    }

    /**
     * length is the IP header length, since callers pass the packet's offset. The IP bytes are
     * taken from index 0 of the backing array, whatever the ByteBuffer's position.
     */
    public final IPPacket buildIpPacket(ByteBuffer ip, int length, int version) throws IOException {
        long now = System.currentTimeMillis();
        byte[] _frame = new byte[16];

        // record timestamp: seconds, then microseconds
        Buffer frame = Buffers.wrap(_frame);
        // Seconds, then microseconds, of the wall clock: now = 5123 ms gives 5 s and 123000 µs.
        // Bytes 8 to 15 of the record header stay zero here.
        frame.setUnsignedInt(0, now / 1000L);
        frame.setUnsignedInt(4, now % 1000L * 1000L);
        PcapRecordHeader buf = new PcapRecordHeader(ByteOrder.LITTLE_ENDIAN, frame);
        PCapPacketImpl canvas = new PCapPacketImpl(buf, null);
        // With the constructor's 14-byte copy this check passes; it pins the Ethernet header size.
        if (ethernetHeader.capacity() != 14) {
            throw new IllegalArgumentException("Not enough bytes to create this header");
        }
        MACPacketImpl eth = new MACPacketImpl(Protocol.ETHERNET_II, canvas, ethernetHeader, null);
        // Any version other than 4 is wrapped as IPv6.
        IPPacket h = version == 4
                ? new IPv4PacketImpl(eth, Buffers.wrap(ip.array(), 0, length), 0, null)
                : new IPv6PacketImpl(eth, Buffers.wrap(ip.array(), 0, length), 6, null);

        return h;
    }

    public void open(File file) throws FileNotFoundException {
        if (file.exists()) {
            int rotated = FileUtils.rotateBackups(file.getPath(), 3);
            // A failed rotation is only logged; the file is still opened and overwritten.
            if (rotated < 1) {
                LOG.error("Unable to rotate pcap files");
            }
        }

        FileOutputStream fos = new FileOutputStream(file, false);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        synchronized (lock) {
            // An existing stream is kept, so a second open leaves writes going to the first file.
            if (pcapOutput == null) {
                pcapOutput = PcapOutputStream.create(PcapGlobalHeader.createDefaultHeader(), bos);
            }
        }
        LOG.warn("Pcap file: {}", file);
    }

    public void writePacket(IpPacket ipPacket, ByteBuffer payload) throws IOException {
        TransportPacketImpl frame = null;

        // Protocol 6 needs a TcpHeader and 17 needs a UdpPacket. With any other type the frame
        // stays null and nothing is written or logged.
        switch (ipPacket.getProtocol()) {
            case 6: {
                if (ipPacket instanceof TcpHeader) {
                    TcpHeader tcpPacket = (TcpHeader) ipPacket;

                    IPPacket header = this.buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);
                    // The upper bound is exclusive, so the TCP header is the length bytes after
                    // the IP header. The payload slice runs from position to limit.
                    Buffer tcpHead = Buffers.wrap(ipPacket.buffer.array(), ipPacket.offset, ipPacket.offset + tcpPacket.length);
                    Buffer tcpData = null;

                    if (payload != null) {
                        tcpData = Buffers.wrap(payload.array(), payload.position(), payload.position() + payload.remaining());
                    }

                    frame = new TcpPacketImpl(header, tcpHead, null, tcpData);
                }
                break;
            }

            case 17: {
                if (ipPacket instanceof UdpPacket) {
                    IPPacket header = buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);
                    // UDP headers are a fixed 8 bytes.
                    Buffer udpHead = Buffers.wrap(ipPacket.buffer.array(), ipPacket.offset, ipPacket.offset + 8);
                    Buffer udpData = null;

                    if (payload != null) {
                        udpData = Buffers.wrap(payload.array(), payload.position(), payload.position() + payload.remaining());
                    }

                    frame = new UdpPacketImpl(header, udpHead, udpData);
                }
                break;
            }

            default:
                LOG.warn("Unhandled protocol: {}", ipPacket.getProtocol());
        }

        synchronized (lock) {
            // Nothing is written before open or for an unhandled packet.
            if (pcapOutput != null && frame != null) {
                pcapOutput.write(frame);
            }
        }
    }

    public void writeTcpPacket(Packet ipPacket, TCPPacket tcpPacket) throws IOException {
        TcpPacketImpl frame = null;

        switch (ipPacket.protocol) {
            case 6: {
                // The IP header comes from ipPacket's buffer, but the TCP header and payload come
                // from the TCP packet's buffer at the same offset, so both buffers must share that
                // layout.
                ByteBuffer backbone = tcpPacket.packet.buffer;
                IPPacket ip = this.buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);

                Buffer tcpHead = Buffers.wrap(backbone.array(), ipPacket.offset, ipPacket.offset + tcpPacket.headerLength);
                Buffer tcpData = null;

                // A zero dataLength writes the header with no payload.
                if (tcpPacket.dataLength != 0) {
                    tcpData = Buffers.wrap(backbone.array(), tcpPacket.getPayloadOffset(), tcpPacket.getPayloadOffset() + tcpPacket.dataLength);
                }

                frame = new TcpPacketImpl(ip, tcpHead, null, tcpData);
                break;
            }

            default:
                LOG.warn("Unhandled protocol: {}", ipPacket.protocol);
        }

        synchronized (lock) {
            if (pcapOutput != null && frame != null) {
                pcapOutput.write(frame);
            }
        }
    }

    public void writeUdpPacket(Packet ipPacket, ByteBuffer backbone) throws IOException {
        UdpPacketImpl frame = null;

        switch (ipPacket.protocol) {
            case 17: {
                IPPacket ip = this.buildIpPacket(ipPacket.buffer, ipPacket.offset, ipPacket.version);
                // Header and payload are sliced from backbone at the IP offset. With offset 20,
                // the header is bytes 20 to 28, and the payload runs from 28 to 20 plus
                // getPayloadLength().
                Buffer udpHead = Buffers.wrap(backbone.array(), ipPacket.offset, ipPacket.offset + 8);
                Buffer udpData = null;

                if (ipPacket.getPayloadLength() != 0) {
                    udpData = Buffers.wrap(backbone.array(), ipPacket.offset + 8, ipPacket.getPayloadLength() + ipPacket.offset);
                }

                frame = new UdpPacketImpl(ip, udpHead, udpData);
                break;
            }

            default:
                LOG.warn("Unhandled protocol: {}", ipPacket.protocol);
        }

        synchronized (lock) {
            if (pcapOutput != null && frame != null) {
                pcapOutput.write(frame);
            }
        }
    }
}
