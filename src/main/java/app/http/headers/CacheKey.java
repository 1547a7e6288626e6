package app.http.headers;

import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;

import java.net.MalformedURLException;
import java.net.URL;

public class CacheKey {

    public final String key;

    public CacheKey(String inKey) throws MalformedURLException {
        final URL url = new URL(inKey);
        final StringBuilder sb = new StringBuilder("/");
        if (url.getPath().length() > 1) { // skip empty or root-only paths
            sb.append(url.getPath().hashCode());
            try {
                final String extension = getFileExtension(url.getPath());
                sb.append(extension);
            } catch (NotFoundException ex) {
                // nothing to append
            }
        }
        if (url.getQuery() != null) {
            sb.append('?').append(url.getQuery());
        }
        if (url.getRef() != null) {
            sb.append('#').append(url.getRef());
        }
        // Because the reference starts with "/", resolving it replaces the whole path and drops
        // the original query and fragment, which is why both were appended to sb above.
        final URL cacheKeyUrl = new URL(url, sb.toString()); // relative path
        this.key = cacheKeyUrl.toString();
    }

    /**
     * The returned extension includes the dot. For "/a.b/c" the last segment is "/c", which has no
     * dot, so the method throws even though a directory name contains one; a trailing "/" also
     * throws.
     */
    public final String getFileExtension(String path) throws NotFoundException {
        if (path.charAt(path.length() - 1) == '/') {
            throw new NotFoundException(TextBuilders.concatTwo("No file extension in path: ", path));
        }
        final int slash = path.lastIndexOf('/');
        if (slash != -1) {
            String file = path.substring(slash);
            int dot = file.lastIndexOf('.');
            if (dot != -1) {
                return file.substring(dot);
            }
        }
        throw new NotFoundException(TextBuilders.concatTwo("No file extension in path: ", path));
    }

    @Override
    public String toString() {
        return key;
    }
}
