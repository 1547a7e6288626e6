/*
 * Merges newly received cache headers into a stored response-header file, and rewrites that file
 * only when a header actually changed. It parses the stored response, compares each header type in
 * the fixed list with the new response, and on the first difference copies the stored headers. It
 * then writes the status line and the merged headers back and keeps a rebuilt response in
 * updatedResponse.
 */
package app.cache.config;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import app.cache.CacheEntry;
import app.cache.FileContents;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

public class CacheHeaderUpdater {

    /**
     * Only these header types are compared and copied; any other header in the new response is
     * ignored.
     */
    public static HttpHeaders.HttpHeaderType[] CACHE_HEADER_TYPES = {
            HttpHeaders.HttpHeaderType.DATE, HttpHeaders.HttpHeaderType.ETAG,
            HttpHeaders.HttpHeaderType.EXPIRES, HttpHeaders.HttpHeaderType.CACHE_CONTROL,
            HttpHeaders.HttpHeaderType.VARY, HttpHeaders.HttpHeaderType.CONTENT_LOCATION,
            HttpHeaders.HttpHeaderType.MOBO_REQUEST_URL, HttpHeaders.HttpHeaderType.MOBO_REQUEST_METHOD
    };

    /**
     * Set only when some header differed; if nothing changed it keeps its earlier value, null at
     * first.
     */
    public HttpResponse updatedResponse;
    public final File cachedFile;
    public final File headerFile;

    public CacheHeaderUpdater(File headerFile, File cachedFile) {
        this.cachedFile = headerFile;
        this.headerFile = cachedFile;
    }

    public long updateCachedHeaders(HttpResponse httpResponse) throws IOException, FileNotFoundException, ParseException {

        FileContents fileContents = new FileContents(cachedFile);
        HttpResponse cachedResponse = new HttpResponse(fileContents.toString(), HttpHeaders.DEFAULT_CHARSET);

        HttpHeaders altered = null;
        for (HttpHeaders.HttpHeaderType type : CACHE_HEADER_TYPES) {
            String updateValue = httpResponse.getHeaders().getValue(type);
            String cachedValue = cachedResponse.getHeaders().getValue(type);
            // A header missing from the new response never removes the stored one; only non-null
            // values that differ are copied in.
            if ((updateValue != null) && ((cachedValue == null) || !updateValue.equals(cachedValue))) {
                if (altered == null) {
                    // The copy of the stored headers is made only on the first difference, so an
                    // unchanged response needs no copy.
                    altered = new HttpHeaders(cachedResponse.getHeaders().toString());
                }
                altered.setValue(type, updateValue);
            }
        }

        if (altered == null) {
            // Zero means nothing was written; otherwise the return value is the length of the
            // rewritten file.
            return 0L;
        }
        updatedResponse = new HttpResponse(cachedResponse.getStatusLine().getStatusCode(),
                cachedResponse.getStatusLine().getReasonPhrase(), altered.toString(), null);

        CacheEntry cacheEntry = new CacheEntry(headerFile.getParent(), headerFile, false);
        cacheEntry.writeBytes(cachedResponse.getStatusLine().toString().getBytes(), true);
        cacheEntry.writeBytes(altered.toString().getBytes(), true);
        return cacheEntry.file.length();
    }
}
