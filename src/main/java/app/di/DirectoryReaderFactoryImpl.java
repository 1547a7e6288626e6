/*
 * ReaderOpener that opens a directory by constructing an AndroidDirectoryReader for it, with a
 * Dagger-injectable no-argument constructor.
 */
package app.di;

import com.velledex.cacheengine.AndroidDirectoryReader;

import app.cache.files.ReaderHandle;
import app.cache.files.ReaderOpener;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

public class DirectoryReaderFactoryImpl implements ReaderOpener {

    @Inject
    public DirectoryReaderFactoryImpl() {
    }

    @Override
    public ReaderHandle openReader(File dir, Long diskCacheSize) throws IOException {
        return new AndroidDirectoryReader(dir, diskCacheSize);
    }

}
