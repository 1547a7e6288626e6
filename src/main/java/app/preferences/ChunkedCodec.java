package app.preferences;

import java.util.Arrays;

public abstract class ChunkedCodec {

    /**
     * Always '=', set by the constructor; subclasses cannot choose another pad.
     */
    public final byte padByte;
    public final int unitLength;
    public final int chunkSize;
    public final int chunkLimit;
    public final int lineSize;

    public ChunkedCodec(int unitLength, int chunkSize, int chunkLimit, int lineSize) {
        this.unitLength = unitLength;
        this.chunkSize = chunkSize;
        // rounded down to a whole number of chunks; 0 disables the limit
        this.chunkLimit = chunkLimit > 0 && lineSize > 0 ? (chunkLimit / chunkSize) * chunkSize : 0;
        this.lineSize = lineSize;
        this.padByte = '=';
    }

    /**
     * Ensure that the buffer has room for <code>size</code> bytes
     *
     * @param size         the minimum spare capacity
     * @param codec        the coder state object
     * @return the buffer with at least <code>size</code> free bytes
     */
    public byte[] ensureCapacity(int size, CodecState codec) {
        byte[] tmp = codec.buffer;
        // Fast path: the existing buffer already has room past pos, so nothing is copied.
        if (tmp != null && tmp.length >= codec.pos + size)
            return tmp;
        if (codec.buffer == null) {
            // First use allocates 8 KiB and resets both positions, so stale pos or readPos are
            // discarded.
            codec.buffer = new byte[8 * 1024];
            codec.pos = 0;
            codec.readPos = 0;
        } else {
            // Doubling once may still leave less than size free; callers asking for more than the
            // current length get only one doubling.
            tmp = new byte[codec.buffer.length * 2];
            System.arraycopy(codec.buffer, 0, tmp, 0, codec.buffer.length);
            codec.buffer = tmp;
        }
        return codec.buffer;
    }

    /**
     * Copies up to len unread bytes; returns -1 only when no buffer remains and eof is set,
     * otherwise 0 when idle.
     */
    public int readBuffer(byte[] b, int off, int len, CodecState codec) {
        if (codec.buffer != null) {
            int readBytes = Math.min(codec.pos - codec.readPos, len);
            System.arraycopy(codec.buffer, codec.readPos, b, off, readBytes);
            codec.readPos += readBytes;
            if (codec.readPos >= codec.pos)
                codec.buffer = null;
            return readBytes;
        } else {
            return codec.eof ? -1 : 0;
        }
    }

    public static class CodecState {
        /**
         * Data buffer.
         */
        public byte[] buffer;

        /**
         * Position read from buffer
         */
        public int readPos;

        /**
         * Position stored in buffer.
         */
        public int pos;

        public int lineLength;

        /**
         * Flag to indicate EOF has been detected
         */
        public boolean eof;

        public int bitWork;

        public int modulus;

        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]",
                    CodecState.class.getSimpleName(),
                    Arrays.toString(buffer),
                    lineLength,
                    eof,
                    bitWork,
                    0L,
                    modulus,
                    pos,
                    readPos);
        }
    }

}
