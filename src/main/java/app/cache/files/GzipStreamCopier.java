/*
 * Decompresses a gzip source into the destination and returns the byte count reported by the
 * shared stream-copy helper, closing both streams afterwards.
 */
package app.cache.files;

import app.cache.common.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class GzipStreamCopier implements StreamCopier
{
    @Override
    public long copy(InputStream source, OutputStream destination) throws IOException
    {
        long transferred;

        GZIPInputStream decompressor = null;
        try
        {
            // Reads the gzip header at once, so a non-gzip source fails here, inside the try.
            decompressor = new GZIPInputStream(source);
            transferred = StreamUtils.copy(decompressor, destination);
        }
        finally
        {
            try
            {
                // Closing the decompressor also closes the source it wraps; the source is closed
                // directly only when the gzip stream was never built, for example when the header
                // read failed.
                if (decompressor != null)
                {
                    decompressor.close();
                }
                else if (source != null)
                {
                    source.close();
                }
            }
            catch (IOException e)
            {
            }
            // The destination is closed as well, so callers cannot write to it after copy. Close
            // errors are swallowed so they do not replace the copy's own result or exception.
            if (destination != null)
            {
                try
                {
                    destination.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return transferred;
    }
}
