/*
 * Extracts only the first entry of a zip stream into the destination, counts the bytes written and
 * closes both streams when done.
 */
package app.cache.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipStreamCopier implements StreamCopier
{
    /**
     * This 16 KiB buffer is a field shared by every copy call on the instance, so one instance
     * must not run two copies at once.
     */
    public final byte[] bytes = new byte[16 * 1024];

    @Override
    public long copy(InputStream source, OutputStream destination) throws IOException
    {
        long transferred = 0;
        ZipInputStream decompressor = new ZipInputStream(source);
        try
        {
            // A source with no entries returns null here, so nothing is written and the result is
            // 0.
            ZipEntry entry = decompressor.getNextEntry();
            // As per documentation, call to getNextEntry() is needed to advance stream to first entry
            if (entry != null)
            {
                int count;
                do
                {
                    // Reading a ZipInputStream stops at the end of the current entry, so later
                    // entries are never copied.
                    count = decompressor.read(bytes);
                    if (count == -1)
                        break;

                    destination.write(bytes, 0, count);
                    transferred += count;
                }
                while (true);
            }
        }
        finally
        {
            try
            {
                decompressor.close();
            }
            catch (IOException e)
            {
            }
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
