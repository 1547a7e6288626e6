/*
 * Watches progress events for one request, decides when its response has been fully read, and then
 * calls listener.setTimeout with the request id at most once, guarded by finished. Each
 * ObserverEvent adds its buffer's data span to bytesIn; the first event with complete headers
 * records the header length and either Content-Length or whether the body is chunked. A response
 * counts as complete when bytesIn covers headers plus Content-Length, when a chunked read ends
 * with the terminating chunk, when there is no request and any bytes arrived, or when the event is
 * marked recycled.
 */
package app.network.captiveprobe;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;

/**
 * Counts the bytes read for a response and notifies the listener once it was completely read
 */
public class ResponseProgressObserver implements Observer {
    public static final Logger    logger   = MoboLogger.INSTANCE.getLogger(ResponseProgressObserver.class.getSimpleName());

    public final SessionListener listener;
    public       long            bytesIn  = 0;
    /**
     * -1 until a Content-Length header is parsed; stays -1 for chunked or unknown-length bodies.
     */
    public       long            contentLength = -1;
    /**
     * Raw header size; -1 until headers are parsed.
     */
    public       long            headerLength = -1;
    public       boolean         headersParsed = false;
    public       boolean         chunked  = false;
    /**
     * Keeps setTimeout to a single call even when several events qualify.
     */
    public       boolean         finished = false;

    public ResponseProgressObserver(SessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void update(Observable source, Object event) {
        if (event instanceof ObserverEvent) {
            ObserverEvent oEvent = (ObserverEvent) event;
            // A recycled event ends tracking, whatever the byte count.
            if (oEvent.recycled) {
                logger.debug("id={} recycled", oEvent.requestId);
                if (!finished) {
                    finished = true;
                    listener.setTimeout(oEvent.requestId);
                }
                return;
            }

            HttpResponse response = oEvent.response;
            HttpRequest  request  = oEvent.request;

            // Header facts are taken once, from the first event that has a request, a response and
            // complete headers.
            if ((!headersParsed) && (request != null) && (response != null) && response.isHeadersComplete()) {
                headersParsed = true;
                headerLength  = response.getRawHeadersLength();
                String clStr = response.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
                if (clStr != null) {
                    // A non-numeric Content-Length makes Long.valueOf throw NumberFormatException
                    // out of update.
                    contentLength = Long.valueOf(clStr);
                    logger.debug("id={} headerLength={} contentLength={} headers:\n{}",
                            oEvent.requestId, headerLength,
                            contentLength, response.getHeadersString());
                } else {
                    chunked = HttpMessage.isBodyChunked(response.getHeaders());
                    logger.debug("id={} contentLength unknown, chunked={} headers:\n{}",
                            oEvent.requestId, chunked, response.getHeadersString());
                }
            }

            SslBuffer buffer = oEvent.buffer;
            buffer.checkState();
            int dataEnd = buffer.dataEnd;
            buffer.checkState();
            // Every event's data span is added, so each event is expected to carry only bytes not
            // counted before.
            bytesIn += dataEnd - buffer.dataStart;

            boolean complete = false;
            if (request != null) {
                // With headerLength 200 and contentLength 1000, the response is complete once
                // bytesIn reaches 1200.
                boolean contentOk = (headerLength > 0) && (contentLength >= 0)
                        && bytesIn >= (contentLength + headerLength);
                // A chunked response is complete once a read past the headers ends with its last,
                // empty chunk; one whose end is split over two reads completes when recycled.
                complete = contentOk || (chunked && bytesIn > headerLength && dataEnd - buffer.dataStart >= 7
                        && new String(buffer.buffer.array(), dataEnd - 7, 7, StandardCharsets.ISO_8859_1).equals("\r\n0\r\n\r\n"));
            } else {
                // Without a request, any received byte counts as complete.
                complete = bytesIn > 0;
            }

            if (complete) {
                logger.debug("id={} complete, bytesIn={}", oEvent.requestId, bytesIn);
                if (!finished) {
                    finished = true;
                    listener.setTimeout(oEvent.requestId);
                }
            } else {
                logger.debug("id={} bytesIn={}", oEvent.requestId, bytesIn);
            }
        } else {
            throw new IllegalArgumentException("Unexpected argument given " + event);
        }
    }

    /**
     * Progress of the current request's current response.
     */
    public static class ObserverEvent {
        public final int requestId;
        public final HttpRequest request;
        public final HttpResponse response;
        public final SslBuffer buffer;
        public final boolean recycled;

        public ObserverEvent(int requestId, HttpRequest request, HttpResponse response, SslBuffer buffer, boolean recycled) {
            this.requestId = requestId;
            this.request = request;
            this.response = response;
            this.buffer = buffer;
            this.recycled = recycled;
        }
    }

}
