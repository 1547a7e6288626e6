/*
 * Declares one operation that takes a destination path and source paths, returns a File, and may
 * throw IOException.
 */
package app.preferences;

import java.io.File;
import java.io.IOException;

/**
 * Handles file merging operations.
 */
public interface FileMerger {
    File mergeToFile(String destPath, String[] sourcePaths) throws IOException;
}
