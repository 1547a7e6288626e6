package app.cache.files;

/**
 * Only the modification time is kept; the eTag argument is discarded.
 */
public class FileStamp
{
    public final long lastModified;

    public FileStamp(String eTag, long lastModified)
    {
        this.lastModified = lastModified;
    }
}
