package app.cache.config;

import java.nio.ByteBuffer;

/**
 * A cached message body that can be read in chunks from a given offset.
 */
public interface CachedBody {

    // public methods --------------------------------------------------------------------------


    String getAbsolutePath();
    
    /**
     * Read the available bytes into the buffer, starting at the given index.
     */
    void read(ByteBuffer jreByteBuffer, int readIndex);
    
    /**
     * Whether there is content to read.
     */
    boolean isAvailable();
    
    void close();

    long getLength();

    String getName();
    
}
