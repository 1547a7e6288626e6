package app.cache.common.io;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the stream copiers.
 */
public final class StreamUtils {

    /** File mode the object stores open their files with (private to the app). */
    public static final int MODE = Context.MODE_PRIVATE;

    private StreamUtils() {
    }

    /**
     * Copies until the end of the source; returns the number of bytes copied. Neither stream is
     * closed.
     */
    public static int copy(InputStream source, OutputStream destination) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = source.read(buffer)) != -1) {
            destination.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Closes the stream if there is one, ignoring errors from close.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}
