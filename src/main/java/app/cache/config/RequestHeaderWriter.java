/*
 * Stores a copy of the request headers alongside a cache handle, without its conditional headers,
 * and archives it under the handle's lookup key.
 */
package app.cache.config;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import app.cache.CacheEntry;

import org.slf4j.Logger;

public class RequestHeaderWriter {
	
    public static final Logger LOG =
        MoboLogger.INSTANCE.getLogger(RequestHeaderWriter.class.getName());

    public static void writeRequestHeaders(String httpRequest, CacheRequestRegistry.CacheRequestHandle cacheRequestHandle) {
        CacheEntry requestHeaderStore;
        // Handles without a request header store are skipped silently; the handle creates that
        // store only in debug assertion mode.
        if((requestHeaderStore=cacheRequestHandle.requestHeaderStore)!=null){
            try {
                // Clear an existing request header file before rewriting it.
                if (requestHeaderStore.file.exists()) {
                    requestHeaderStore.deleteIfTemporary();
                }
                HttpRequest cachedRequest = new HttpRequest(httpRequest);
                // Dropping If-Modified-Since and If-None-Match means the stored copy records the
                // request without the client's cache validators.
                cachedRequest.getHeaders().remove(HttpHeaderType.IF_MODIFIED_SINCE);
                cachedRequest.getHeaders().remove(HttpHeaderType.IF_NONE_MATCH);
                requestHeaderStore.writeBytes(cachedRequest.toString().getBytes(), false);
                String fileName = CacheEntry
                        .joinName(cacheRequestHandle.lookupKey, "requestheaders");
                requestHeaderStore.archive(fileName, false);
            } catch (Exception ex) {
                LOG.warn("Unable to write request headers", ex);
            }
        }
    }
}
