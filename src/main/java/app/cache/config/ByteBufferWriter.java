package app.cache.config;

import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

public class ByteBufferWriter {

    public static final Logger LOG =
        MoboLogger.INSTANCE.getLogger(ByteBufferWriter.class.getName());

    public final ByteBuffer buffer;
	// Byte length of the last value passed to writeString()
    public int bytesWritten = 0;

    public ByteBufferWriter(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void writeInt(int value) throws UnsupportedEncodingException {
        if (LOG.isDebugEnabled())
            LOG.debug("putValue(value = " + value + ")");

        String valueString = String.valueOf(value);
        // Writes the decimal text of the value, not its binary form; for example, 42 becomes the
        // two bytes "4" and "2".
        writeString(valueString, "US-ASCII");
    }

/**
 * Write string content to the buffer if it fits in the buffer's remaining space.
 * @param value
 * @param encoding
 * @throws UnsupportedEncodingException
 */
    public void writeString(String value, String encoding)
        throws UnsupportedEncodingException {
        if (LOG.isDebugEnabled())
            LOG.debug("putValue(value = " + value
                + ", encoding = " + encoding + ")");
        byte[] bytes = value.getBytes(encoding);
        bytesWritten = bytes.length;
        // Checks the remaining space; data larger than the remaining room is not written.
        if (buffer.remaining() >= bytesWritten) {
            if (LOG.isDebugEnabled())
                LOG.debug(new StringBuilder()
                    .append("putting ")
                    .append(bytesWritten)
                    .append(" bytes into _buffer").toString());
            buffer.put(bytes);
        }
    }

}
