package com.velledex.web.http;

import com.velledex.web.http.HttpHeaders.HttpHeaderType;

import app.http.client.ChunkState;
import app.http.client.ResponseBodyReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * What requests and responses share: the header block and the body, read at once from a stream
 * or piece by piece as data arrives (first line, then headers, then a body sized by
 * Content-Length or sent chunked).
 */
public class HttpMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Charset DEFAULT_CHARSET = HttpHeaders.DEFAULT_CHARSET;

    protected boolean haveRequestLine;
    protected boolean headersComplete;
    protected String requestLineFragment = "";

    private HttpHeaders headers = new HttpHeaders();
    private byte[] body;
    private transient StringBuilder headerLine;
    private transient ByteArrayOutputStream bodyBuffer;

    public HttpMessage() {
    }

    public HttpMessage(String headersAsString, byte[] body) throws ParseException {
        setHeaders(headersAsString);
        this.body = body;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public void setHeaders(String headersAsString) throws ParseException {
        this.headers = new HttpHeaders(headersAsString);
    }

    public void setHeaders(String headersAsString, Charset encoding) throws ParseException {
        setHeaders(headersAsString);
    }

    /** Reads header lines up to the blank line that ends them. */
    public void setHeaders(InputStream in) throws IOException {
        HttpHeaders read = new HttpHeaders();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            try {
                read.addHeaderLine(line);
            } catch (ParseException e) {
                throw new IOException(e.getMessage());
            }
        }
        this.headers = read;
        headersComplete = true;
    }

    public boolean isHeadersComplete() {
        return headersComplete;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /** Reads the body as the headers describe it: chunked, Content-Length bytes, or to the end. */
    public void setBody(InputStream in) throws IOException {
        if (isBodyChunked()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size;
            while ((size = readChunkSize(readLine(in))) > 0) {
                copy(in, out, size);
                readLine(in);
            }
            String trailer;
            while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                // trailers are dropped
            }
            body = out.toByteArray();
        } else {
            String length = headers.getValue(HttpHeaderType.CONTENT_LENGTH);
            setBody(in, length == null ? -1 : Integer.parseInt(length.trim()));
        }
    }

    /** Reads len bytes, or everything up to the end of the stream when len is negative. */
    public void setBody(InputStream in, int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out, len);
        body = out.toByteArray();
    }

    public String getBodyString() {
        return body == null ? null : bodyToString(body);
    }

    public static String bodyToString(byte[] data) {
        return new String(data, DEFAULT_CHARSET);
    }

    public boolean isBodyChunked() {
        return isBodyChunked(headers);
    }

    public static boolean isBodyChunked(HttpHeaders headers) {
        String te = headers.getValue(HttpHeaderType.TRANSFER_ENCODING);
        return te != null && te.toLowerCase().contains("chunked");
    }

    /** The charset a Content-Type header names, else the platform default. */
    public static Charset getCharset(HttpHeaders headers) {
        String type = headers.getValue(HttpHeaderType.CONTENT_TYPE);
        int at = type == null ? -1 : type.toLowerCase().lastIndexOf("charset=");
        if (at >= 0) {
            String name = type.substring(at + "charset=".length()).replace("\"", "").trim();
            int end = name.indexOf(';');
            name = end < 0 ? name : name.substring(0, end).trim();
            if (Charset.isSupported(name)) {
                return Charset.forName(name);
            }
        }
        return Charset.defaultCharset();
    }

    /**
     * Adds what the stream holds to the first line; true once its line end arrived (the line is
     * then in requestLineFragment, without the line end).
     */
    protected boolean setStatusLineIncremental(InputStream in, Charset charset) throws IOException {
        StringBuilder line = new StringBuilder(requestLineFragment);
        boolean complete = appendLine(in, line);
        requestLineFragment = line.toString();
        return complete;
    }

    /** Adds the header lines the stream holds; true once the blank line arrived. */
    protected boolean setHeadersIncremental(InputStream in) throws IOException, ParseException {
        if (headerLine == null) {
            headerLine = new StringBuilder();
        }
        while (appendLine(in, headerLine)) {
            String line = headerLine.toString();
            headerLine.setLength(0);
            if (line.isEmpty()) {
                return true;
            }
            headers.addHeaderLine(line);
        }
        return false;
    }

    /**
     * Adds the body bytes the stream holds. state.headersRead turns true when the body is
     * complete: after the last chunk, after Content-Length bytes, or at once when a request has
     * no length; a response without a length grows until its connection closes. A reader that
     * declines an unchunked body reads it itself.
     */
    protected ChunkState setBodyIncremental(InputStream in, ChunkState state, Logger log, ResponseBodyReader reader)
            throws IOException {
        if (bodyBuffer == null) {
            bodyBuffer = new ByteArrayOutputStream();
        }
        if (isBodyChunked()) {
            state.chunked = true;
            readChunks(in, state);
        } else if (state.contentLength < 0 && this instanceof HttpRequest) {
            state.headersRead = true;
        } else if (reader == null || reader.beforeReadBodyNotChunked(state)) {
            int want = state.contentLength < 0 ? Integer.MAX_VALUE : state.contentLength - state.bytesRead;
            byte[] buf = new byte[8192];
            int n = 0;
            while (want > 0 && (n = in.read(buf, 0, Math.min(buf.length, want))) > 0) {
                bodyBuffer.write(buf, 0, n);
                state.bytesRead += n;
                want -= n;
            }
            state.headersRead = state.contentLength >= 0 && state.bytesRead >= state.contentLength;
            if (state.contentLength < 0) {
                // a body without a length ends when the connection closes: what came so far is the body
                body = bodyBuffer.toByteArray();
            }
        } else {
            state.bytesRead += reader.readBodyNotChunked(in, log);
            state.headersRead = state.contentLength >= 0 && state.bytesRead >= state.contentLength;
        }
        if (state.headersRead) {
            body = bodyBuffer.toByteArray();
            bodyBuffer = null;
        }
        return state;
    }

    private void readChunks(InputStream in, ChunkState state) throws IOException {
        if (state.lineBuffer == null) {
            state.lineBuffer = new StringBuilder();
        }
        while (true) {
            if (state.chunkSize < 0) {
                if (!appendLine(in, state.lineBuffer)) {
                    return;
                }
                String line = state.lineBuffer.toString();
                state.lineBuffer.setLength(0);
                if (line.isEmpty()) {
                    continue;
                }
                state.chunkSize = readChunkSize(line);
                state.bytesRead = 0;
                if (state.chunkSize == 0) {
                    state.headersRead = true;
                    return;
                }
                state.chunkCount++;
            }
            byte[] buf = new byte[Math.min(8192, state.chunkSize - state.bytesRead)];
            int n = in.read(buf);
            if (n <= 0) {
                return;
            }
            bodyBuffer.write(buf, 0, n);
            state.bytesRead += n;
            if (state.bytesRead >= state.chunkSize) {
                state.chunkSize = -1;
            }
        }
    }

    private static int readChunkSize(String line) throws IOException {
        if (line == null) {
            return 0;
        }
        int ext = line.indexOf(';');
        try {
            return Integer.parseInt((ext < 0 ? line : line.substring(0, ext)).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("Bad chunk size: " + line);
        }
    }

    /** Appends bytes up to a line feed; true when the line ended (CR and LF are not kept). */
    private static boolean appendLine(InputStream in, StringBuilder line) throws IOException {
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                int last = line.length() - 1;
                if (last >= 0 && line.charAt(last) == '\r') {
                    line.setLength(last);
                }
                return true;
            }
            line.append((char) c);
        }
        return false;
    }

    /** One line without its line end, or null at the end of the stream. */
    protected static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        if (!appendLine(in, line) && line.length() == 0) {
            return null;
        }
        return line.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int len) throws IOException {
        byte[] buf = new byte[8192];
        int left = len < 0 ? Integer.MAX_VALUE : len;
        int n;
        while (left > 0 && (n = in.read(buf, 0, Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, n);
            left -= n;
        }
    }

    @Override
    public String toString() {
        return headers.toString() + "\r\n";
    }
}
