package app.cache.files;

/**
 * A path and the size its lookup reports (DiskSpaceChecker gives the free space under the path).
 */
public class FileStamp
{
    public final long size;

    public FileStamp(String eTag, long size)
    {
        this.size = size;
    }
}
