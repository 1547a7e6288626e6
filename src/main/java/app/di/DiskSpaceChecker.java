/*
 * Answers stat requests with a FileStamp holding the path string and the free bytes on its
 * partition from File.getFreeSpace, not a modification time. A null path throws NotFoundException,
 * while a nonexistent path yields 0 instead.
 */
package app.di;

import com.velledex.utilities.exceptions.NotFoundException;

import app.cache.files.FileStamp;
import app.cache.files.LastModifiedLookup;

import java.io.File;

public class DiskSpaceChecker implements LastModifiedLookup {

    public DiskSpaceChecker(AppModule appModule) {}

    @Override
    public FileStamp stat(File path) throws NotFoundException {
        if (path == null) {
            throw new NotFoundException("No path given");
        } else {
            return new FileStamp(path.getPath(), path.getFreeSpace());
        }
    }
}
