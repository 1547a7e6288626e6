package com.velledex.net.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.network.captiveprobe.BufferChunk;
import java.nio.ByteBuffer;
import org.junit.Test;

/** VPN TCP packet parse: header fields unsigned, options read, payload length. */
public class TCPPacketTest {

    private static BufferChunk segment(byte[] options, int payload) {
        BufferChunk chunk = new BufferChunk(0, 256);
        ByteBuffer b = chunk.buffer;
        int off = 10;
        b.putShort(off, (short) 0xFFFE);
        b.putShort(off + 2, (short) 443);
        b.putInt(off + 4, 0xF0000001);
        b.putInt(off + 8, 7);
        b.put(off + 12, (byte) (((20 + options.length) / 4) << 4));
        b.put(off + 13, (byte) 0x12);
        b.putShort(off + 14, (short) 0xFFFF);
        for (int i = 0; i < options.length; i++) {
            b.put(off + 20 + i, options[i]);
        }
        return chunk;
    }

    @Test
    public void synAckWithOptionsIsRead() {
        byte[] options = {2, 4, 0x05, (byte) 0xB4, 1, 3, 3, 7, 8, 10, 0, 0, 0, 5, 0, 0, 0, 9, 0, 0};
        TCPPacket p = new TCPPacket(segment(options, 12), 10, 20 + options.length + 12);

        assertEquals(65534, p.srcPort);
        assertEquals(443, p.dstPort);
        assertEquals(0xF0000001L, p.getSeq());
        assertEquals(40, p.headerLength);
        assertEquals(12, p.getDataLength());
        assertEquals(65535, p.getWindow());
        assertTrue(p.hasMss && p.mss == 1460);
        assertTrue(p.hasScale && p.scale == 7);
        assertTrue(p.hasTimestamps && p.senderTs == 5 && p.echoTs == 9);
        assertTrue(p.hasFlags(0x12));
    }

    @Test
    public void optionWithBadLengthStopsParsing() {
        byte[] options = {2, 1, 0x05, (byte) 0xB4};
        TCPPacket p = new TCPPacket(segment(options, 0), 10, 24);
        assertFalse(p.hasMss);
        assertEquals(0, p.getDataLength());
    }
}
