package com.velledex.web.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.http.client.ChunkState;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

/**
 * The proxy reads a client's request as it arrives (ClientHandler.readRequest): the request line
 * and headers may come in pieces, and the request is complete only once the body that
 * Content-Length or chunking announces has been read.
 */
public class HttpRequestParseTest {

    private static boolean feed(HttpRequest request, ChunkState state, String data) throws Exception {
        return request.addIncrementalData(new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1)),
                state, null, null);
    }

    @Test
    public void requestSplitAcrossReadsCompletesAfterItsBody() throws Exception {
        HttpRequest request = new HttpRequest();
        ChunkState state = new ChunkState();

        assertFalse(feed(request, state, "POST /form?a=1 HTTP/1.1\r\nHost: exa"));
        assertFalse(feed(request, state, "mple.com\r\nContent-Length: 5\r\n\r\nab"));
        assertTrue(request.isHeadersComplete());
        assertTrue(feed(request, state, "cde"));

        assertEquals("POST", request.getRequestLine().method);
        assertEquals("http://example.com/form?a=1", request.getRequestLine().url);
        assertEquals("example.com", request.getHeaders().getValue(HttpHeaderType.HOST));
        assertArrayEquals("abcde".getBytes(StandardCharsets.ISO_8859_1), request.getBody());
    }

    @Test
    public void chunkedBodyEndsAtTheLastChunk() throws Exception {
        HttpRequest request = new HttpRequest();
        ChunkState state = new ChunkState();

        assertFalse(feed(request, state, "PUT http://h/x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nab"));
        assertTrue(feed(request, state, "c\r\n2\r\nde\r\n0\r\n\r\n"));

        assertEquals("/x", request.getRequestLine().path);
        assertEquals("abcde", request.getBodyString());
    }

    @Test
    public void requestWithoutLengthIsCompleteWithItsHeaders() throws Exception {
        HttpRequest request = new HttpRequest();
        assertTrue(feed(request, new ChunkState(), "GET http://h/ HTTP/1.1\r\nAccept: */*\r\n\r\n"));
        assertEquals("GET http://h/ HTTP/1.1\r\nAccept: */*\r\n\r\n", request.getHeadersString());
    }
}
