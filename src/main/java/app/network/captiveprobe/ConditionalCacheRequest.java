/*
 * Revalidates a cached response: the constructor copies the entry's stored validators into
 * If-None-Match and If-Modified-Since request headers, and the response is written into the same
 * cache entry, keyed by its timestamp. On a 304 status, onResponse builds a CacheReader for the
 * entry, and the next readChunk replaces the buffered 304 bytes with the cached response. Any
 * other status follows the parent's path of storing the new response. The SessionMetrics methods
 * delegate to that reader, so before a 304 they report zero bytes and not ready, and writeTo
 * returns 0.
 */
package app.network.captiveprobe;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.cache.handler.NameValuePair;
import app.cache.handler.ProxyContext;
import app.cache.handler.ProxyResponse;
import app.http.client.ResponseListener;
import app.preferences.Callback;
import app.util.text.TextBuilders;

import java.io.IOException;
import java.text.ParseException;

public class ConditionalCacheRequest extends CachingRequest implements ProxySession.SessionMetrics {

    public ProxyResponse  cacheEntry;
    /**
     * Set by a 304 response and cleared by the readChunk that serves the cached bytes, so the
     * replacement happens once.
     */
    public boolean        notModified;
    /**
     * Created only on a 304 and null before, which the metric methods check.
     */
    public CacheReader    cacheReader;

    public final Callback<Void> hitCallback;
    public final Callback<Long> sizeCallback;
    public final Callback<Void> notModifiedCallback;

    public ConditionalCacheRequest(HttpRequest request, ResponseListener listener,
                                   ProxyContext cacheStore, ProxyResponse cacheEntry,
                                   Callback<Void> hitCallback, Callback<Long> sizeCallback,
                                   Callback<Void> notModifiedCallback) {
        // The entry's timestamp serves as the cache handle, so a new non-304 response is written
        // under the same key.
        super(request, listener, cacheStore, cacheEntry.timestamp);
        this.cacheEntry  = cacheEntry;
        // Either validator may be absent; each one present adds its own conditional header, name
        // for If-None-Match and value for If-Modified-Since.
        final NameValuePair validators = cacheEntry.source;
        if (validators != null) {
            if (validators.name != null) {
                request.getHeaders().addValue(
                        HttpHeaders.HttpHeaderType.IF_NONE_MATCH.toString(),
                        validators.name);
                if (logger.isDebugEnabled()) {
                    TextBuilders.debugBuilder(TextBuilders.newStringBuilder("Added IF_NONE_MATCH validator: "),
                            request.getRequestLine().uri, logger);
                }
            }
            if (validators.value != null) {
                request.getHeaders().addValue(
                        HttpHeaders.HttpHeaderType.IF_MODIFIED_SINCE.toString(),
                        validators.value);
                if (logger.isDebugEnabled()) {
                    TextBuilders.debugBuilder(TextBuilders.newStringBuilder("Added IF_MODIFIED_SINCE validator: "),
                            request.getRequestLine().uri, logger);
                }
            }
        }
        this.hitCallback      = hitCallback;
        this.sizeCallback     = sizeCallback;
        this.notModifiedCallback = notModifiedCallback;
    }

    @Override
    public void onResponse(HttpResponse response) {
        // The parent runs first, forwarding to the listener and setting noStore, before the status
        // is checked.
        super.onResponse(response);
        if (response.getStatusLine().getStatusCode() == 304) {
            // hitCallback becomes the reader's finish callback, and sizeCallback receives each
            // write's byte count.
            cacheReader   = new CacheReader(cacheStore, request, cacheEntry,
                    hitCallback, sizeCallback);
            notModified = true;
            if (notModifiedCallback != null) {
                notModifiedCallback.callback(null);
            }
        }
    }

    @Override
    public void readChunk(int writePos, SslBuffer data) throws IOException, ParseException {
        super.readChunk(writePos, data);
        // On 304 the buffered bytes are replaced by the cached response
        if (notModified) {
            notModified = false;
            // Clearing first drops the 304 bytes, so only the cached response reaches the output.
            data.clearBuffers();
            cacheReader.writeTo(data);
        }
    }

    @Override
    public long getBytesIn() {
        return cacheReader == null ? 0 : cacheReader.totalServed;
    }

    @Override
    public long getBytesOut() {
        return cacheReader == null ? 0 : cacheReader.getBytesOut();
    }

    @Override
    public boolean isReady() {
        return cacheReader != null;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public long writeTo(SslBuffer data) {
        return cacheReader == null ? 0 : cacheReader.writeTo(data);
    }
}
