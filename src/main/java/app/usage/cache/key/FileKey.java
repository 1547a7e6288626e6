/*
 * Identifies a file by its fileKey string alone. When fileKey is non-null, equals and hashCode use
 * only that string, so size and timestamp are carried along but never distinguish two keys. When
 * fileKey is null, both fall back to Object identity.
 */
package app.usage.cache.key;

import app.util.text.TextBuilders;

public class FileKey {

    public final String fileKey;
    public final Long size;
    public final long timestamp;

    public FileKey(String fileKey, Long size, long timestamp) {
        this.fileKey = fileKey;
        this.size = size;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object object) {
        // A non-null fileKey compared with a FileKey whose fileKey is null gives false through
        // String.equals. A null fileKey here falls through to identity.
        if (object instanceof FileKey) {
            String sourceKey = this.fileKey;
            if (sourceKey != null) {
                return sourceKey.equals(((FileKey) object).fileKey);
            }
        }

        return super.equals(object);
    }

    @Override
    public int hashCode() {
        String sourceKey = this.fileKey;
        if (sourceKey != null) {
            // Matches equals: keys with the same non-null fileKey hash alike.
            return sourceKey.hashCode();
        }

        return super.hashCode();
    }

    @Override
    public String toString() {
        return TextBuilders.newStringBuilder("Filekey=").append(fileKey)
                .append(" size=").append(size)
                .append(" timestamp=").append(timestamp)
                .toString();
    }

}
