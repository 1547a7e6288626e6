/*
 * Visitor for ResponseHeaderCache's directory scan. It acts on each regular file whose name ends
 * in responseheaders, ignoring case, and checks that file for a request-URL line starting with the
 * prefix. On a match it stores the file's name, without extension, in the cache's entries.
 */
package datausage.store;

import app.preferences.FileUtils;

import java.io.File;
import java.io.FileFilter;

// Records the names of response header files whose request URL matches; never accepts a file itself.
public class ResponseHeaderFilter implements FileFilter {
    public final ResponseHeaderCache cache;
    public final String prefix;
    public ResponseHeaderFilter(ResponseHeaderCache cache, String prefix){
        this.cache = cache;
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File f) {
        if (f.isFile() && f.getName().toLowerCase()
                .endsWith("responseheaders".toLowerCase())) {
            // Any Throwable, from name extraction or the header check, skips that file only, so
            // one bad file cannot abort the scan.
            try {
                String name = FileUtils.getNameWithoutExtension(f);
                if(ResponseHeaderCache.hasResponseHeader(cache, f, prefix)){
                    cache.entries.put(name, true);
                }
            } catch (Throwable t) {
                //ignore
            }
        }
        return false;
    }
}
