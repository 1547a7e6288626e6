/*
 * Parses a TCP header out of a BufferChunk's ByteBuffer at a given offset and exposes the result
 * as public fields, getters and a log-friendly description. The constructor does all the decoding
 * in one pass: it reads the fixed 20-byte header, then walks the options area. Along the way it
 * records MSS, window scale, timestamps and whether kind 4 appeared. The other methods only read
 * the fields the constructor filled in.
 */
package com.velledex.net.packets;

import app.network.captiveprobe.BufferChunk;
import app.util.text.TextBuilders;

import java.nio.ByteBuffer;

public class TCPPacket {
	
	public enum Flag { FIN, SYN, RST, PSH, ACK, URG, ECE, CWR }
	/**
	 * Cached once so that flagsToString does not build a new values() array on each call; each
	 * ordinal equals the flag's bit position, FIN being 0x01 and CWR 0x80.
	 */
	public static final Flag[] FLAGS = Flag.values();
	public enum ConnectionStateType { LISTEN, SYN_RECEIVED, ESTABLISHED, FIN_WAIT_1, FIN_WAIT_2, CLOSE_WAIT, CLOSING, LAST_ACK, TIME_WAIT, CLOSED }
	
	public BufferChunk packet;
	public ByteBuffer buffer;

	public int srcPort;
	public int dstPort;
	/**
	 * seq and ack are kept as longs masked to the unsigned 32-bit range 0 to 4294967295.
	 */
	public long seq;
	public long ack;
	public int headerLength;
	/**
	 * Taken straight from a signed byte, so a set CWR bit (0x80) makes this value negative; tests
	 * on the low eight bits still work.
	 */
	public int flags;
	public int window;
	public int dataLength;
	public int headerOffset;
	
	public boolean hasTimestamps;
	public long senderTs;
	public long echoTs;
	
	public boolean hasSack;
		
	public boolean hasScale;
	public int scale;

	public boolean hasMss;
	public int mss;

	public TCPPacket(BufferChunk pkt, int off, int length) {
		this.packet = pkt;
		buffer = pkt.buffer;
		headerOffset = off;
		srcPort = buffer.getShort(off) & 0xffff;
		dstPort = buffer.getShort(off + 2) & 0xffff;
		seq = ((long)buffer.getInt(off + 4)) & 0xffffffffL;
		ack = ((long)buffer.getInt(off + 8)) & 0xffffffffL;
		// Data offset is counted in 32-bit words; masking the high nibble and shifting by 2 gives bytes.
		headerLength = (buffer.get(off + 12) & 0xf0) >> 2;
		flags = buffer.get(off + 13);
		window = buffer.getShort(off + 14) & 0xffff;
		// For example, with length 60 and byte 12 equal to 0x80, headerLength is 32 and dataLength
		// is 28.
		dataLength = length - headerLength;
		// Options exist only past the fixed 20-byte header.
		if (headerLength > 20) {
			int p = headerOffset + 20;
			int e = headerOffset + headerLength;
			while (p < e) {
				byte kind = buffer.get(p);
				// Kind 0 ends the option list, and kind 1 is a single padding byte that has no
				// length field.
				if (kind == 0)
					break;
				if (kind == 1) {
					p += 1;
					continue;
				}
				// A truncated option with no room left for its length byte stops the parsing.
				if (p + 1 >= e)
					break;
				int len = buffer.get(p + 1) & 0xff;
				// The length counts the kind and length bytes themselves, so a value under 2 would
				// not advance p, and one past e would read into the payload.
				if (len < 2 || len > e - p)
					break;
				switch (kind) {
					case 2:
						if (len >= 4) {
							hasMss = true;
							mss = buffer.getShort(p + 2) & 0xffff;
						}
						break;
					case 3:
						if (len >= 3) {
							hasScale = true;
							scale = buffer.get(p + 2) & 0xff;
						}
						break;
					case 8:
						if (len >= 10) {
							hasTimestamps = true;
							// The timestamp option is 10 bytes: kind, length, then two 4-byte
							// values.
							senderTs = ((long)buffer.getInt(p + 2)) & 0xffffffffL;
							echoTs = ((long)buffer.getInt(p + 6)) & 0xffffffffL;
						}
						break;
					case 4:
						hasSack = true;
						break;
					default:
						break;
				}
				// Unknown kinds are skipped by their declared length.
				p += len;
			}
		}
	}
	
	public String getFlagsString() {
		return flagsToString(flags);
	}
	
	/**
	 * True only if every bit in mask is set; for example, mask 0x12 needs both SYN and ACK.
	 */
	public boolean hasFlags(int mask) {
		return (flags & mask) == mask;
	}
	
	private static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0).asReadOnlyBuffer();
			
	/**
	 * Joins the names of the set flags with "|", so 0x12 gives "SYN|ACK", 0 gives an empty string,
	 * and bits above 0x80 are ignored.
	 */
	public static final String flagsToString(int flags) {
		StringBuilder sb = new StringBuilder();
		boolean flagged = false;
		for (Flag flag : FLAGS) {
			// Each flag's bit position is its ordinal.
			boolean set = (flags & (1 << flag.ordinal())) != 0;
			if (set) {
				if (flagged)
					sb.append("|");
				sb.append(flag.name());
				flagged = true;
			}
		}
		return sb.toString();
	}
	
	public String describe(long initialSeq) {
		// The value in brackets is seq relative to the caller's initial sequence: seq 1005 with
		// initialSeq 1000 prints "(5)".
		StringBuilder sb = TextBuilders.newStringBuilder("seq=")
				.append(seq).append(" (").append(seq - initialSeq)
				.append("), ack=").append(ack)
				.append(", flags[").append(flags).append("]=")
				.append(getFlagsString())
				.append(", win=").append(window);
		if (hasScale)
			sb.append(", scale=").append(scale);
		if (hasMss)
			sb.append(", mss=").append(mss);
		if (hasSack)
			sb.append(", sack=Y");
		if (hasTimestamps)
			sb.append(", senderTs=").append(senderTs)
							 .append(", echoTs=").append(echoTs);
		sb.append(", dataLen=").append(dataLength);
		return sb.toString();
	}
	
	public long getAckNumber() {
		return ack;
	}
	
	public int getPayloadOffset() {
		// The payload starts right after the options; for example, offset 20 and headerLength 32
		// give 52.
		return headerOffset + headerLength;
	}
	
	public int getDataLength() {
		return dataLength;
	}
	
	public long getSenderTs() {
		return senderTs;
	}
	
	public long getSeq() {
		return seq;
	}
	
	public BufferChunk getPacket() {
		return packet;
	}
	
	public int getWindow() {
		return window;
	}
}
