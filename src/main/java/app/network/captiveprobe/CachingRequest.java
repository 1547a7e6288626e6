/*
 * Streams an HTTP response into a cache entry as it arrives, while still passing the response to
 * an optional listener. onResponse asks the cache store whether the response may be kept;
 * readChunk then either hands bytes to the parent class or parses headers and feeds body bytes to
 * writeBody. writeBody strips chunked framing so only payload bytes reach the store, and calls
 * onProgress when the body ends. onProgress rewrites the headers to a fixed Content-Length, saves
 * them and closes the entry, or discards the write when the response is not storable or its length
 * disagrees.
 */
package app.network.captiveprobe;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.cache.handler.ProxyContext;
import app.http.client.ResponseListener;
import app.http.headers.HttpHelper;
import app.util.text.TextBuilders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * DataExchange response mapper that writes data to a cache store as received
 *
 */
public class CachingRequest extends HttpStreamObserver {

    public ProxyContext       cacheStore;
    /**
     * Key of the entry in cacheStore that every write, cancel and close uses.
     */
    public long               cacheHandle;
    /**
     * Set once the entry is closed or its write is cancelled, so setProgress and onProgress do not
     * finish it a second time.
     */
    public boolean            cacheClosed;
    public boolean            noStore = false;
    /**
     * Payload bytes stored so far, excluding chunk framing; becomes the Content-Length when the
     * response carried none.
     */
    public long               bodyLength    = 0;
    /**
     * Chunk-decoding state: -1 means the next bytes are a chunk-size line, 0 means the CRLF after
     * chunk data is expected, and a positive value is the payload left in the current chunk.
     */
    public int                chunkRemaining = -1;
    /**
     * Collects the hex digits of one chunk-size line; reset before each line.
     */
    public ByteArrayOutputStream chunkLine  = new ByteArrayOutputStream();

    public CachingRequest(HttpRequest request, ResponseListener listener, ProxyContext cacheStore, long cacheHandle) {
        super(request, listener);
        this.cacheStore  = cacheStore;
        this.cacheHandle = cacheHandle;
    }

    @Override
    public void setProgress(int i) {
        super.setProgress(i);
        if (!cacheClosed) {
            if (noStore) {
                cancelCacheWrite();
            } else {
                closeCache();
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return true;
    }

    @Override
    public void onResponse(HttpResponse response) {
        if (listener != null) {
            listener.onResponse(response);
        }
        // A response the cache can't keep takes the no-store branches below.
        noStore = !cacheStore.isCacheable(response);
    }

    @Override
    public void readChunk(int writePos, SslBuffer data) throws IOException, ParseException {
        // When nothing may be stored, bytes go to the parent class only if observers are
        // registered; otherwise they are dropped with a debug message.
        if (noStore) {
            if (countObservers() > 0) {
                super.readChunk(writePos, data);
            } else {
                logger.debug("Skip processing, response is no-store");
            }
        } else {
            InputStream in;
            // Once headers are parsed, the whole input buffer is body data.
            if (response.isHeadersComplete()) {
                ByteBuffer binary = data.getInputBuffer();
                writeBody(binary);
                data.advance(0, false);
            } else if ((in = data.getInputStream()) != null) {
                response.addIncrementalData(in, decoder, logger, null, this);
                // Bytes left in the stream after the header block are body, written from
                // data.readPos onward, but only while the response is still storable.
                if (!noStore && (in.available() > 0)) {
                    ByteBuffer binary = data.getInputBuffer();
                    binary.position(data.readPos);
                    writeBody(binary);
                    data.advance(0, false);
                }
            } else {
                // Input with neither parsed headers nor a stream cannot be handled.
                throw new IOException("Can't parse headers");
            }
            notifyState(writePos, data);
        }
    }

    @Override
    public void onProgress(HttpResponse response, int writePos) {
        if (listener != null) {
            // The listener receives the decoder's chunkCount rather than the writePos argument.
            listener.onProgress(response, decoder.chunkCount);
        }

        if (noStore) {
            cancelCacheWrite();
            closeCache();
        } else {
            // The body was stored without chunk framing, so the stored headers must not announce
            // chunked encoding.
            if (response.isBodyChunked()) {
                response.getHeaders().remove(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
                if (logger.isDebugEnabled()) {
                    logger.debug(TextBuilders.newStringBuilder(
                            "HttpResponse.onBodyRead: 'Removed the Transfer-Encoding header'  cacheHandle: ")
                            .append(Long.toHexString(cacheHandle)).toString());
                }
            }
            // Without a Content-Length header, the decoded byte count is written in; for example,
            // chunks of 26 and 10 bytes give Content-Length 36.
            if (response.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH) == null) {
                response.getHeaders().setValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH, Long.toString(bodyLength));
                if (logger.isDebugEnabled()) {
                    logger.debug(TextBuilders.newStringBuilder(
                            "HttpResponse.onRequestComplete: 'Added Content-Length header'  Length: ")
                            .append(bodyLength)
                            .append(" cacheHandle: ").append(Long.toHexString(cacheHandle))
                            .toString());
                }
            }
            if (!cacheClosed) {
                boolean contentOk = true;
                int len = 0;
                // The length check runs only when decoder.chunkCount is positive; if no
                // Content-Length header is found, contentOk stays true.
                if (decoder.chunkCount > 0) {
                    try {
                        len       = HttpHelper.getContentLength(this.response.getHeaders());
                        contentOk = (decoder.chunkCount == len);
                    } catch (NotFoundException ex) {}
                }
                // On a match, the rewritten header string is stored with the body already written
                // and the entry is closed; a mismatch such as Content-Length 1000 against a count
                // of 900 discards the entry instead.
                if (contentOk) {
                    cacheStore.createResponse(cacheHandle, this.response.getHeadersString(), null, null);
                    cacheStore.cancelRequest(cacheHandle);
                    closeCache();
                } else {
                    logger.warn(TextBuilders.newStringBuilderWithInt("Avoiding putInCache, content-length=", len,
                            " actual body length=").append(decoder.chunkCount).toString());
                    cancelCacheWrite();
                    closeCache();
                }
            }
        }
    }

    public final void cancelCacheWrite() {
        if (logger.isInfoEnabled()) {
            logger.info(TextBuilders.newStringBuilder("Cancelling cache write of ")
                    .append(cacheHandle).toString());
        }
        // cacheClosed is set only when the store knows the handle; an unknown handle is logged and
        // leaves the flag false, so a later setProgress calls this again.
        try {
            cacheStore.unregisterAccount(cacheHandle);
            cacheClosed = true;
        } catch (NotFoundException ex) {
            logger.warn(TextBuilders.newStringBuilder("Unable to find cache handle=")
                    .append(cacheHandle).toString());
        }
    }


    public void closeCache() {
        if (logger.isInfoEnabled()) {
            logger.info(TextBuilders.newStringBuilder("Closing cache: ")
                    .append(Long.toHexString(cacheHandle)).append(" body size: ").append(bodyLength).toString());
        }
        // Passes the stored body size to the store; onProgress also calls this right after a
        // cancel.
        cacheStore.recordAccess(cacheHandle, bodyLength, false, false, false);
        cacheClosed = true;
    }


    public void writeBody(ByteBuffer binary) throws IOException {
        // A non-negative chunkRemaining keeps chunk decoding on even when isBodyChunked reports
        // false.
        if ((chunkRemaining >= 0) || response.isBodyChunked()) {
            for (;binary.remaining() > 0;) {
                // New chunk, let's find out how long it is
                if (chunkRemaining < 0) {
                    // Reads the size line up to its CRLF; the whole line must be in this buffer,
                    // or an IOException is thrown.
                    for (chunkLine.reset();;) {
                        if (binary.hasRemaining()) {
                            byte b = binary.get();
                            if (b == '\r' && binary.remaining() > 0 && binary.get() == '\n') {
                                break;
                            } else {
                                chunkLine.write(b);
                            }
                        } else {
                            throw new IOException("Can't parse chunk length");
                        }
                    }
                    try {
                        // The size is hex, so "1a" gives 26; a line holding anything but hex
                        // digits, such as a chunk extension, fails to parse and throws.
                        chunkRemaining = Integer.parseInt(chunkLine.toString(), 16);
                    } catch (NumberFormatException e) {
                        throw new IOException("Can't parse chunk length");
                    }
                    // A zero-size chunk ends the body: the rest of the buffer, including any
                    // trailer, is skipped, and onProgress finalizes the entry before the loop
                    // exits.
                    if (chunkRemaining == 0) {
                        binary.position(binary.limit());
                        onProgress(response, decoder.chunkCount);
                        continue;
                    }
                } else if (chunkRemaining == 0) {
                    // After a chunk's data, the next two bytes must be CRLF before the following
                    // size line.
                    if (binary.get() == '\r' && binary.remaining() > 0 && binary.get() == '\n') {
                        chunkRemaining = -1;
                        continue;
                    } else {
                        throw new IOException("Can't find chunk end");
                    }
                }
                // A chunk that runs past this buffer is written in part: 26 bytes left with 10
                // available writes 10 and leaves 16 for the next read; a short store write throws.
                if (chunkRemaining > binary.remaining()) {
                    int write = binary.remaining();
                    int count = cacheStore.writeBody(
                            cacheHandle, binary, false);
                    if (count == write) {
                        chunkRemaining -= count;
                        bodyLength     += count;
                    } else {
                        throw new IOException("Can't write chunk");
                    }
                } else {
                    int oldLimit = binary.limit();
                    // Narrows the limit to the chunk's end so the store takes only this chunk's
                    // payload; the old limit is restored afterwards so the loop can read the CRLF
                    // and the next chunk.
                    binary.limit(binary.position() + chunkRemaining);
                    int count = cacheStore.writeBody(
                            cacheHandle, binary, false);
                    if (count == chunkRemaining) {
                        binary.limit(oldLimit);
                        bodyLength     += count;
                        chunkRemaining  = 0;
                    } else {
                        throw new IOException("Can't write chunk");
                    }
                }
            }
        } else {
            // A plain body is written as it comes, and reaching the decoder's contentLength
            // triggers onProgress.
            int count = cacheStore.writeBody(cacheHandle, binary, false);
            bodyLength += count;
            // bodyLength is increased only by the count of bytes actually written to the store.
            if (bodyLength >= decoder.contentLength) {
                onProgress(response, decoder.chunkCount);
            }
        }
    }
}
