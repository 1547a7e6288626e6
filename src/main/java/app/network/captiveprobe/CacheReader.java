/*
 * Replays a stored response from the cache store into an SslBuffer, first its raw header block and
 * then its body, one chunk per writeTo call. Two flags form a small state machine: servingHeaders
 * ends when a header write returns fewer than 8192 bytes, and servingBody ends when a body read
 * returns nothing. Counters track the bytes served, and bodyBytesServed doubles as the read offset
 * into the stored body. Each writeTo reports its byte count through onBytesRead and, once both
 * phases are done, calls onFinished; setProgress records an access for the entry.
 */
package app.network.captiveprobe;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import app.cache.handler.CacheEntryHeader;
import app.cache.handler.ProxyContext;
import app.cache.handler.ProxyResponse;
import app.preferences.Callback;
import app.util.text.TextBuilders;

import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Output bytes from a cached response
 */
public class CacheReader implements ProxySession.SessionMetrics {
    public static final Logger logger   = MoboLogger.INSTANCE.getLogger(CacheReader.class.getSimpleName());

    /* True until all response headers are read from cache*/
    public boolean        servingHeaders = true;
    /* True until all body cached bytes are read from cache*/
    public boolean        servingBody    = true;
    /**
     * Header bytes written so far, summed over calls.
     */
    public long           headerBytesServed;
    /**
     * Body bytes written so far; also the offset passed to readChunk, so each call resumes where
     * the previous one ended.
     */
    public long           bodyBytesServed;
    // Total from both headers and body served from this reader
    public long           totalServed;

    public HttpRequest    request;
    public ProxyResponse  cacheEntry;
    public ProxyContext   cacheStore;
    public final Callback<Long> onBytesRead;
    public final Callback<Void> onFinished;

    // Used for log msgs
    public String         cacheHandleHex;

    public CacheReader(ProxyContext cacheStore, HttpRequest request, ProxyResponse cacheEntry,
                       Callback<Void> onFinished, Callback<Long> onBytesRead) {
        this.cacheStore  = cacheStore;
        this.request     = request;
        this.cacheEntry  = cacheEntry;
        // Hex form of the entry's timestamp, computed up front for log messages.
        this.cacheHandleHex = Long.toHexString(cacheEntry.timestamp);

        this.onFinished  = onFinished;
        this.onBytesRead = onBytesRead;
    }

    @Override
    public void setProgress(int i) {
        if (logger.isInfoEnabled()) {
            logger.info(TextBuilders.newStringBuilder("Closing cache: ")
                    .append(Long.toHexString(cacheEntry.timestamp)).toString());
        }
        cacheStore.recordAccess(cacheEntry.timestamp, cacheEntry.maxAge, false, false, true);
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public long getBytesIn() {
        return totalServed;
    }

    @Override
    public long getBytesOut() {
        // Counts the outgoing request as the length of its header string plus its body length; a
        // null body counts as zero.
        return request.getHeadersString().length() +
                (request.getBody() == null ? 0 : request.getBody().length);
    }

    @Override
    public long writeTo(SslBuffer data) {
        // Makes room for at least 8192 bytes, the same size the header phase tests against to
        // decide it is done.
        data.ensureCapacity(8192);
        long    writeBytes = 0;
        // New bytes are produced only when earlier output has been fully consumed; otherwise the
        // call writes nothing and still reports 0 to onBytesRead.
        if (data.getPendingSize() == 0) {
            data.clearBuffers();
            if (servingHeaders) {
                data.checkState();
                ByteBuffer buffer = data.getBuffer();
                // Opens the buffer from the current data end up to full capacity, so the store
                // appends after any existing data.
                buffer.limit(buffer.capacity());
                buffer.position(data.dataEnd);
                CacheEntryHeader header = cacheStore.writeChunk(cacheEntry.timestamp,
                        "All_raw_CRLF", buffer, 0);
                data.checkState();
                // The position the store advanced to becomes the new end of valid data.
                data.dataEnd = data.getBuffer().position();
                writeBytes += header.offset;

                headerBytesServed  += header.offset;
                totalServed        += header.offset;

                final Logger log = logger;
                if (log.isDebugEnabled()) {
                    TextBuilders.debugBuilder(TextBuilders.newStringBuilder("Served headers ").
                                    append(headerBytesServed).
                                    append(" cacheHandle: "),
                            cacheHandleHex, log);
                }

                // A short write means the whole header block fit: a 300-byte header ends the phase
                // now, while exactly 8192 bytes leaves servingHeaders true for another call.
                if (header.offset < 8192) {
                    if (log.isDebugEnabled()) {
                        TextBuilders.debugBuilder(TextBuilders.newStringBuilder(
                                "Served headers *complete* cacheHandle: "), cacheHandleHex, log);
                    }
                    servingHeaders = false;
                }
            } else if (servingBody) { // Feed bytes from cache
                data.checkState();
                ByteBuffer buffer = data.getBuffer();
                buffer.limit(buffer.capacity());
                buffer.position(data.dataEnd);
                // Reads from the stored body starting after the bytes already served, so
                // successive calls stream the body in order.
                CacheEntryHeader header = cacheStore.readChunk(cacheEntry.timestamp,
                        (int) bodyBytesServed, buffer);
                data.checkState();
                data.dataEnd = data.getBuffer().position();
                writeBytes += header.offset;

                bodyBytesServed += header.offset;
                totalServed     += header.offset;
                cacheHandleHex = Long.toHexString(cacheEntry.timestamp);

                final Logger log = logger;
                if (log.isDebugEnabled()) {
                    TextBuilders.debugBuilder(TextBuilders.newStringBuilder("Served body ").
                                    append(bodyBytesServed).
                                    append(" cacheHandle: "),
                            cacheHandleHex, log);
                }

                // An empty read is the only thing that clears servingBody.
                if (header.offset == 0) {
                    TextBuilders.debugBuilder(TextBuilders.newStringBuilder(
                            "No more cached bytes left cacheHandle: "), cacheHandleHex, log);
                    servingBody = false;
                }

                // Reaching maxAge body bytes only logs; it does not end the body phase.
                if (bodyBytesServed >= cacheEntry.maxAge) {
                    if (log.isDebugEnabled()) {
                        TextBuilders.debugBuilder(TextBuilders.newStringBuilder(
                                "Served body *complete* cacheHandle: "), cacheHandleHex, log);
                    }
                    if (log.isDebugEnabled()) {
                        TextBuilders.debugBuilder(TextBuilders.newStringBuilder("Cached object size: ")
                                .append(cacheEntry.maxAge)
                                .append(" cacheHandle: "), cacheHandleHex, log);
                    }
                }
            }
            data.checkState();
            // Whichever phase ran, the readable span is reset to run from 0 to the buffer's
            // current position.
            data.dataStart = 0;
            data.dataEnd = data.getBuffer().position();
        }
        // This fires on every call made after both phases have ended, not only the first.
        if ((!servingHeaders) && (!servingBody)) {
            if (onFinished != null) {
                onFinished.callback(null);
            }
        }
        // Reports this call's byte count, including 0 for calls that wrote nothing.
        if (onBytesRead != null) {
            onBytesRead.callback(writeBytes);
        }
        return writeBytes;
    }
}
