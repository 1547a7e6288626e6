/*
 * Keeps a request body in memory until writeBody replaces it, after which the body is served from
 * an account data file. length caps how many leading bytes of the array count as the body.
 * writeBody writes the new body followed by the bytes beyond length, then drops the array so
 * getBody reads the file. Each writeBody releases any earlier data file first, and finalize
 * releases the last one.
 */
package app.cache;

import com.velledex.common.database.cache.AccountDataFile;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Holds a request body and writes updated bodies to an account data file.
 */
public class CachedBody {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CachedBody.class.getName());

    public final int id;
    public final int length;
    public final int offset;

    public AccountDataFile dataFile;
    public byte[] body;

    public CachedBody(int len, byte[] b, int off) {
        // A negative len means the whole array, and larger values are clamped: len 10 with 6 bytes
        // gives 6.
        this.length = Math.min(len < 0 ? b.length : len, b.length);
        this.body = b;
        this.offset = off;

        // Passed with offset to every AccountDataFile this body creates.
        this.id = UUID.randomUUID().hashCode();
    }

    public void releaseDataFile() {
        if (dataFile == null) {
            return;
        }
        dataFile.cleanup();
    }

    public byte[] getBody() throws IOException {
        byte[] bod;
        if (body == null) {
            // After writeBody the body is in the data file.
            bod = dataFile.getBytes();
        } else if (length == body.length) {
            bod = body;
        } else {
            bod = new byte[length];
            // Copies only the first length bytes.
            System.arraycopy(body, 0, bod, 0, length);
        }
        return bod;
    }

    public void writeBody(byte[] newBody) {
        if (dataFile != null) {
            releaseDataFile();
        }
        dataFile = new AccountDataFile(this.id, offset);

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(new File(dataFile.getAccountDataFileName())));

            out.write(newBody);

            // Example: an 8-byte body with length 5 appends its last 3 bytes after newBody.
            if (body != null && length < body.length) {
                out.write(body, length, body.length - length);
            }

            int previousLength = body.length;

            // cleanup
            body = null;

        } catch (Exception e) {
            // Errors are logged, not thrown, so body may still be set and getBody keeps returning
            // it.
            logger.error("Error updating request body", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("Error closing output stream", e);
                }
            }
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            releaseDataFile();
        } finally {
            super.finalize();
        }
    }
}
