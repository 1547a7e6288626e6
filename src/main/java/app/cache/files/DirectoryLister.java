/*
 * Lists one directory's entries through a reader handle from a ReaderOpener, turning each entry
 * name into a File under that directory and keeping those the caller's filter accepts. Each
 * listing method opens the reader with the optional modified-since value, pulls names until the
 * reader returns null, and closes the handle in a finally block. Closing happens whether the loop
 * ends normally or on an IOException. listFiles can also copy each entry's reported modification
 * time onto the File before filtering; listFileNames never reads times.
 */
package app.cache.files;

import com.velledex.cacheengine.AndroidDirectoryReader;
import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class DirectoryLister
{
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DirectoryLister.class.getName());

    public final File directory;
    public final ReaderOpener readerOpener;
    /**
     * Optional lower bound passed unchanged to the opener; the two-argument constructor leaves it
     * null.
     */
    public final Long modifiedSince;
    /**
     * When true, listFiles copies each entry's reported time onto its File; listFileNames ignores
     * this flag.
     */
    public final boolean preserveTimes;

    public DirectoryLister(File directory, ReaderOpener readerOpener)
    {
        this.directory = directory;
        this.readerOpener = readerOpener;

        this.modifiedSince = null;
        this.preserveTimes = false;
    }

    public DirectoryLister(File directory, ReaderOpener readerOpener, Long modifiedSince, boolean preserveTimes)
    {
        this.directory = directory;
        this.readerOpener = readerOpener;
        this.modifiedSince = modifiedSince;
        this.preserveTimes = preserveTimes;
    }

    /**
     * Returns an empty list when directory or opener is null. When opening or reading throws
     * IOException, it returns whatever was collected before the failure, because those exceptions
     * are caught and logged rather than thrown.
     */
    public List<File> listFiles(FileFilter fileFilter)
    {
        List<File> files = new LinkedList<>();

        if (directory != null && readerOpener != null)
        {
            ReaderHandle readerHandle = null;

            try
            {
                readerHandle = readerOpener.openReader(directory, modifiedSince);

                // receives the modification time of each entry read
                long[] timestampBuffer = new long[1];
                // The handle must really be the directory reader class, since both the read loop
                // and the close in finally cast it to that type.
                AndroidDirectoryReader reader = (AndroidDirectoryReader) readerHandle;
                do
                {
                    String name = reader.readNext(timestampBuffer);
                    // A null name is the only way the loop ends normally.
                    if (name == null)
                        break;

                    try
                    {
                        File file = new File(directory, name);
                        // Only positive times are applied, so an entry whose time reads as 0 keeps
                        // the file's current time.
                        if (preserveTimes && timestampBuffer[0] > 0)
                            file.setLastModified(timestampBuffer[0]);

                        if (fileFilter.accept(file))
                            files.add(file);
                    }
                    catch (Exception e)
                    {
                        // A failure on one entry, including one thrown by the filter, drops just
                        // that entry and the loop goes on.
                        LOGGER.warn("Error analyzing file, ignoring: {}, {}", name, e.getMessage());
                    }
                }
                while (true);
            }
            catch (FileNotFoundException e)
            {
                // A directory that cannot be opened is not treated as an error here; it is logged
                // at debug level and yields an empty list.
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Cannot read " + directory);
            }
            catch (IOException e)
            {
                LOGGER.warn("Error getting DirectoryReader", e);
            }
            finally
            {
                if (readerHandle != null)
                {
                    // The handle is closed only if the opener returned one; a failed open leaves
                    // nothing to release.
                    AndroidDirectoryReader.closeDirectory(((AndroidDirectoryReader) readerHandle).handle);
                }
            }
        }

        return files;
    }

    public List<File> listFileNames(FilenameFilter fileNameFilter)
    {
        List<File> files = new LinkedList<>();

        if (directory != null && readerOpener != null)
        {
            ReaderHandle readerHandle = null;

            try
            {
                readerHandle = readerOpener.openReader(directory, modifiedSince);
                AndroidDirectoryReader reader = (AndroidDirectoryReader) readerHandle;

                do
                {
                    // A null buffer asks the reader for names only, so no times are read and
                    // preserveTimes has no effect here.
                    String name = reader.readNext(null);
                    if (name == null)
                        break;

                    // The name filter runs before any File is built, so rejected names never
                    // become File objects.
                    if (fileNameFilter.accept(directory, name))
                        files.add(new File(directory, name));
                }
                while (true);
            }
            catch (FileNotFoundException e)
            {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Cannot read " + directory);
            }
            catch (IOException e)
            {
                LOGGER.warn("Error getting DirectoryReader", e);
            }
            finally
            {
                if (readerHandle != null)
                {
                    AndroidDirectoryReader.closeDirectory(((AndroidDirectoryReader) readerHandle).handle);
                }
            }
        }

        return files;
    }

}
