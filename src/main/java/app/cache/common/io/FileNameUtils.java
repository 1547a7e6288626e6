package app.cache.common.io;

/**
 * File name helpers for the download directory.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * The part of a path or URL after its last '/' or '\'; null stays null.
     */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
