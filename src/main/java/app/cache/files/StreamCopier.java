/*
 * Copies a source stream to a destination and returns a transferred-byte count.
 */
package app.cache.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamCopier
{
    long copy(InputStream source, OutputStream destination) throws IOException;
}
