package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.files.LastModifiedLookup;

import java.io.File;

import org.slf4j.Logger;

public class CacheSizeInfo {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheSizeInfo.class.getSimpleName());

    public final File directory;
    public final LastModifiedLookup sizer;

    public long size = 0;

    public CacheSizeInfo(LastModifiedLookup lastModifiedLookup) {
        sizer = lastModifiedLookup;
        directory = new File(CacheDirectories.getRootDirectory());
        try {
            // When the root directory cannot be found the size stays 0 instead of failing
            // construction.
            size = sizer.stat(directory).size;
        } catch (NotFoundException e) {
            // Size stays 0
        }
    }

    /** Reads the size again; it keeps the last value when the directory cannot be found. */
    public void update() {
        try {
            size = sizer.stat(directory).size;
        } catch (NotFoundException e) {
            // Size stays as it was
        }
    }
}
