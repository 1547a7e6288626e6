package app.cache.files;

import java.io.File;
import java.io.IOException;

/**
 * Acquire reader handle based on file and optional modified-date filter
 */
public interface ReaderOpener
{
    /**
     * A null modifiedSince means no date filter; FileNotFoundException signals an unreadable
     * directory.
     */
    ReaderHandle openReader(File directory, Long modifiedSince) throws IOException;
}
