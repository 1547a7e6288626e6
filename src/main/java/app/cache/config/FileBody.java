/*
 * Serves a cached body straight from a file on disk. The file is opened read-only once, when the
 * body is built, and that handle backs every read until close releases it. A missing file leaves
 * the handle null, so reads write nothing, while length and existence are still asked of the file
 * itself.
 */
package app.cache.config;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;

/**
 * This message body is backed by a file.
 */
public class FileBody implements CachedBody {


    // object fields ---------------------------------------------------------------------------


    public final static Logger logger = MoboLogger.INSTANCE.getLogger(FileBody.class.getName());

    public final File file;
    
    /**
     * The file opened for reading, or null if it did not exist when this body was created.
     */
    public final RandomAccessFile randomAccessFile;


    // constructors ----------------------------------------------------------------------------


    public FileBody(File file) {
        this.file = file;
        RandomAccessFile tmpRandomAccessFile = null;
        try {
            tmpRandomAccessFile = new RandomAccessFile(file, "r");
        } catch(FileNotFoundException e) {
            // Fine - no byte content exists.
        } finally {
            randomAccessFile = tmpRandomAccessFile;
        }
    }


    // public methods --------------------------------------------------------------------------


    @Override
    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }


    @Override
    public void read(ByteBuffer jreByteBuffer, int readIndex) {
        // The length is checked on each call; an index at or past the end, e.g. 100 on a 100-byte
        // file, writes nothing.
        if(file.length() > readIndex) {
            if(randomAccessFile != null) {
                FileChannel fileChannel = randomAccessFile.getChannel();
                try {
                    // A positional read that leaves the file pointer untouched and fills at most
                    // the buffer's remaining space; the byte count it returns is not passed on.
                    fileChannel.read(jreByteBuffer, readIndex);
                } catch(IOException e) {
                    logger.warn("ResponseBodyFile.read", e);
                }
            }
        }
    }


    @Override
    public boolean isAvailable() {
        // Checks the disk at call time, so this can be true for a file created after construction
        // while the handle is still null.
        return file.exists();
    }


    @Override
    public void close() {
        if(randomAccessFile != null)
            try {
                randomAccessFile.close();
            } catch(IOException e) {
                logger.warn("ResponseBodyFile.close", e);
            }
    }


    @Override
    public long getLength() {
        return file.length();
    }


    @Override
    public String getName() {
        return file.getName();
    }

}
