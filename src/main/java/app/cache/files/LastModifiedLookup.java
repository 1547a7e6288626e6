/*
 * Maps a file to its FileStamp; the lookup may throw NotFoundException.
 */
package app.cache.files;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;

public interface LastModifiedLookup
{
    FileStamp stat(File file) throws NotFoundException;
}
