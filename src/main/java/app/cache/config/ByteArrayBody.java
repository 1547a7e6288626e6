package app.cache.config;

import java.nio.ByteBuffer;

/**
 * This message body is backed by an in-memory byte array.
 */
public class ByteArrayBody implements CachedBody {


    // object fields ---------------------------------------------------------------------------


    public final byte[] data;
    public final String name;


    // constructors ----------------------------------------------------------------------------


    public ByteArrayBody(String name, byte[] data) {
        this.name = name;
        // The cast keeps the same array, so later changes by the caller show through.
        this.data = data == null ? null : (byte[])data;
    }


    // public methods --------------------------------------------------------------------------


    @Override
    public String getAbsolutePath() {
        return name;
    }

    @Override
    public void read(ByteBuffer jreByteBuffer, int readIndex) {
        // An offset at or past the end writes nothing. The count is capped by the buffer's
        // remaining space, so the buffer is filled as far as it can hold.
        if(data != null)
            if(data.length > readIndex)
                jreByteBuffer.put(data, readIndex, Math.min(jreByteBuffer.remaining(), data.length - readIndex));
    }


    @Override
    public boolean isAvailable() {
        // An empty array counts as unavailable.
        return data != null && data.length > 0;
    }


    @Override
    public long getLength() {
        return data == null ? 0 : data.length;
    }


    @Override
    public String getName() {
        return name;
    }


    @Override
    public void close() {
    }

}
