package com.velledex.web.http;

import com.velledex.web.http.HttpHeaders.HttpHeaderType;

import app.http.client.ChunkState;
import app.http.client.ResponseBodyReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * A client's request: the request line, the headers and the body. Built by the app to send, or
 * parsed from what a client sent to the proxy (whole or as data arrives).
 */
public class HttpRequest extends HttpMessage {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    /** Marks requests the proxy must forward untouched. */
    public static final String NO_TOUCH_USER_AGENT = "MoboNoTouch";

    /**
     * "METHOD target VERSION". uri is the target as sent; url is the absolute URL (for CONNECT
     * the "host:port" target, for an origin-form target completed from the Host header); path is
     * the path and query.
     */
    public static class RequestLine implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String method;
        public final String uri;
        public final String version;
        public String url;
        public String path;

        public RequestLine(String method, String uri, String version) {
            this.method = method;
            this.uri = uri;
            this.version = version == null ? "HTTP/1.1" : version;
            this.url = uri;
            this.path = uri;
            if (uri != null && uri.contains("://")) {
                try {
                    URL u = new URL(uri);
                    this.path = u.getFile().isEmpty() ? "/" : u.getFile();
                } catch (MalformedURLException e) {
                    // keeps the target as the path
                }
            }
        }

        public RequestLine(String line) throws ParseException {
            this(parse(line, 0), parse(line, 1), parse(line, 2));
        }

        private static String parse(String line, int part) throws ParseException {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].isEmpty()) {
                throw new ParseException("Unable to parse request line: " + line, 0);
            }
            return part < parts.length ? parts[part] : null;
        }

        public String getMethod() {
            return method;
        }

        /** Completes an origin-form target ("/path") with the host it was sent to. */
        void setHost(String host) {
            if (host != null && uri != null && uri.startsWith("/")) {
                url = "http://" + host + uri;
            }
        }

        @Override
        public String toString() {
            return method + " " + uri + " " + version + "\r\n";
        }
    }

    private RequestLine requestLine;

    public HttpRequest() {
    }

    /** A copy of the request line, headers and body. */
    public HttpRequest(HttpRequest other) {
        this.requestLine = other.requestLine;
        setHeaders(other.getHeaders().cloneHttpHeaders());
        setBody(other.getBody() == null ? null : other.getBody().clone());
        haveRequestLine = other.haveRequestLine;
        headersComplete = other.headersComplete;
    }

    /** Parses the request line and headers (and a body after the blank line, if any). */
    public HttpRequest(String text) throws ParseException {
        try {
            read(new ByteArrayInputStream(text.getBytes(DEFAULT_CHARSET)));
        } catch (IOException e) {
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /** Reads the request line, headers and body from the stream. */
    public HttpRequest(InputStream in) throws IOException, ParseException {
        read(in);
    }

    /** A request with no headers or body yet (callers add them). */
    public HttpRequest(String method, String url) {
        setRequestLine(new RequestLine(method, url, null));
        headersComplete = true;
    }

    /** A request to send; headers are "Name: value" lines (may be null). */
    public HttpRequest(String method, String url, String headers, byte[] body) throws ParseException {
        super(headers, body);
        if (method == null || url == null) {
            throw new ParseException("Request needs a method and a url", 0);
        }
        setRequestLine(new RequestLine(method, url, null));
        headersComplete = true;
    }

    private void read(InputStream in) throws IOException, ParseException {
        String line = readLine(in);
        if (line == null) {
            throw new ParseException("Empty request", 0);
        }
        setRequestLine(new RequestLine(line));
        setHeaders(in);
        requestLine.setHost(getHeaders().getValue(HttpHeaderType.HOST));
        if (isBodyChunked() || getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH) != null) {
            setBody(in);
        } else if (in instanceof ByteArrayInputStream) {
            setBody(in, -1);
            if (getBody().length == 0) {
                setBody((byte[]) null);
            }
        } else {
            // a request with neither length nor chunking has no body
            setBody((byte[]) null);
        }
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public void setRequestLine(RequestLine requestLine) {
        this.requestLine = requestLine;
        haveRequestLine = true;
    }

    public boolean hasBody() {
        return getBody() != null && getBody().length > 0;
    }

    /**
     * Adds the data the stream holds; true once the request is complete (request line, headers,
     * then the body that Content-Length or chunking announces).
     */
    public boolean addIncrementalData(InputStream is, ChunkState state, Logger log, ResponseBodyReader bodyReader)
            throws ParseException, IOException {
        if (!haveRequestLine) {
            if (!setStatusLineIncremental(is, DEFAULT_CHARSET)) {
                return false;
            }
            if (requestLineFragment.isEmpty()) {
                // tolerates a blank line before the request
                return false;
            }
            setRequestLine(new RequestLine(requestLineFragment));
            requestLineFragment = "";
        }
        if (!headersComplete) {
            headersComplete = setHeadersIncremental(is);
            if (!headersComplete) {
                return false;
            }
            requestLine.setHost(getHeaders().getValue(HttpHeaderType.HOST));
            String length = getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH);
            if (length != null) {
                try {
                    state.contentLength = Integer.parseInt(length.trim());
                } catch (NumberFormatException e) {
                    // no usable length
                }
            }
            if (log != null && log.isDebugEnabled()) {
                log.debug("HttpRequest.addIncrementalData: headers complete: " + requestLine);
            }
        }
        state = setBodyIncremental(is, state, log, bodyReader);
        return state.headersRead;
    }

    /** The request line, the headers and the blank line that ends them. */
    public String getHeadersString() {
        return (requestLine == null ? "" : requestLine.toString()) + getHeaders().toString() + "\r\n";
    }

    /**
     * As getHeadersString; toOrigin puts the path in the request line in place of the absolute
     * url, as sent to the origin server itself.
     */
    public String getHeadersString(boolean toOrigin) {
        if (!toOrigin || requestLine == null || requestLine.path == null) {
            return getHeadersString();
        }
        return requestLine.method + " " + requestLine.path + " " + requestLine.version + "\r\n"
                + getHeaders().toString() + "\r\n";
    }

    @Override
    public String toString() {
        return (requestLine == null ? "" : requestLine.toString()) + super.toString();
    }
}
