/*
 * Static helpers around the velledex HTTP message types: reading Content-Length, Host and HTML
 * bodies from headers, gunzipping bodies, building a response from a local file, and sending
 * requests over a raw socket or an HttpURLConnection. openConnection delegates to
 * openSslConnection, which sets the method, the timeouts and an optional socket callback;
 * makeRequest then copies the request onto that connection and builds an HttpResponse from its
 * headers and stream. getHtmlBody and decodeGzipBody both decompress through gunzip. The only
 * shared state is the logger.
 */
package app.http.headers;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.preferences.Assertions;
import app.preferences.Callback;
import app.cache.common.io.StreamUtils;
import app.util.text.TextBuilders;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

public final class HttpHelper {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(HttpHelper.class.getSimpleName());

    /**
     * Throwing here makes any instantiation fail, since every member is static.
     */
    public HttpHelper() {
        throw new AssertionError();
    }

    /**
     * Integer.valueOf accepts signed values, so "-5" returns -5, while "12a" or "3000000000" (out
     * of int range) becomes a NotFoundException that carries the parse error message.
     */
    public static int getContentLength(HttpHeaders headers) throws NotFoundException {
        String value = headers.getValue(HttpHeaderType.CONTENT_LENGTH);
        if (value == null) {
            throw new NotFoundException("No content-length header");
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            throw new NotFoundException(TextBuilders.concatThreeBuilder("Invalid content-length value: ", value, " error: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Uses the same parsing rules as getContentLength on the response's headers; a null response
     * is also reported as NotFoundException.
     */
    public static int getResponseContentLength(HttpResponse response) throws NotFoundException {
        if (response == null) {
            throw new NotFoundException("No response headers");
        }
        HttpHeaders headers = response.getHeaders();
        String value = headers.getValue(HttpHeaderType.CONTENT_LENGTH);
        if (value == null) {
            throw new NotFoundException("No content-length header");
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            throw new NotFoundException(TextBuilders.concatThreeBuilder("Invalid content-length value: ", value, " error: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Strips the port from the Host header, so "example.com:8080" gives "example.com". Null is
     * returned when the request has no headers or no Host; the uri argument plays no part in the
     * result.
     */
    public static String getHost(String uri, HttpRequest request) {
        HttpHeaders headers = request.getHeaders();
        String host = null;
        if (headers != null) {
            host = headers.getValue(HttpHeaderType.HOST);
            if (host != null) {
                final int colon = host.indexOf(':');
                if (colon != -1) {
                    host = host.substring(0, colon);
                }
            }
        }
        return host;
    }

    public static String getHtmlBody(HttpResponse response) throws NotFoundException, IOException {
        String contentType = response.getHeaders().getHeaderLine(HttpHeaderType.CONTENT_TYPE);
        byte[] body;
        // A substring match, so "text/html; charset=utf-8" is accepted; any other or missing
        // content type throws before the body is touched.
        if (contentType != null && contentType.contains("text/html")) {
            body = response.getBody();
        } else {
            throw new NotFoundException("Response does not contain HTML.");
        }
        if (body == null) {
            throw new NotFoundException("Response has no body.");
        }
        String contentEncoding = response.getHeaders().getHeaderLine(HttpHeaderType.CONTENT_ENCODING);
        if (contentEncoding != null && contentEncoding.contains("gzip")) {
            body = gunzip(body);
        }
        // Decoding happens after decompression, using the charset that HttpMessage derives from
        // the same headers.
        return new String(body, HttpMessage.getCharset(response.getHeaders()));
    }

    /**
     * Builds a 200 response with fixed headers, sets Content-Type from the path suffix, adds
     * Last-Modified from the file's modification time, and sets the file's contents as the body.
     */
    public static HttpResponse readFileResponse(String path) throws NotFoundException, IOException {
        HttpResponse bundleResponse;
        try {
            // The status line and headers are constant text, so a ParseException is rethrown as
            // IllegalStateException rather than passed to callers.
            bundleResponse = new HttpResponse("HTTP/1.1 200 OK\r\nServer: Netrelay\r\nAccess-Control-Allow-Origin: *\r\n");
        } catch (ParseException e2) {
            throw new IllegalStateException("Bad headers");
        }

        if (path.endsWith("js")) {
            bundleResponse.getHeaders().addValue(HttpHeaderType.CONTENT_TYPE, "text/javascript");
        } else if (path.endsWith("css")) {
            bundleResponse.getHeaders().addValue(HttpHeaderType.CONTENT_TYPE, "text/css");
        }

        final File file = new File(path);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);

            bundleResponse.getHeaders().addValue(HttpHeaderType.LAST_MODIFIED, HttpDate.getTimeString(file.lastModified()));
            // Both streams are closed in the finally block straight after this, so the response
            // can rely only on what setBody reads from the stream here.
            bundleResponse.setBody(bis);
        } catch (FileNotFoundException ex) {
            // Only a missing file is mapped to NotFoundException, carrying just the file name;
            // other IOExceptions propagate unchanged.
            throw new NotFoundException("File not found: " + file.getName());
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (bis != null) {
                bis.close();
            }
        }
        return bundleResponse;
    }

    /**
     * Decompresses an entire gzip byte array in memory. Input without a gzip header makes the
     * constructor throw IOException. A failure on close is ignored because the result has already
     * been copied out.
     */
    public static byte[] gunzip(byte[] bytes) throws IOException {
        GZIPInputStream gzin = null;
        try {
            gzin = new GZIPInputStream(new ByteArrayInputStream(bytes));
            final ByteArrayOutputStream uncompressedBytes = new ByteArrayOutputStream();
            StreamUtils.copy(gzin, uncompressedBytes);
            return uncompressedBytes.toByteArray();
        } finally {
            if (gzin != null) {
                try {
                    gzin.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Changes the given response in place and returns it. The Content-Encoding header is removed
     * after decompression so the body is not decoded a second time. A null body or a non-gzip
     * encoding leaves the response unchanged.
     */
    public static HttpResponse decodeGzipBody(HttpResponse response) throws IOException {
        final byte[] body = response.getBody();
        if (body != null) {
            final HttpHeaders htddr = response.getHeaders();
            final String contentEncoding = htddr.getValue(HttpHeaderType.CONTENT_ENCODING);
            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                response.setBody(gunzip(body));
                response.getHeaders().remove(HttpHeaderType.CONTENT_ENCODING);
            }
        }
        return response;
    }

    /**
     * Matches "no-store" case-insensitively anywhere in each value, so "Private, No-Store"
     * matches; a null or empty list returns false.
     */
    public static boolean hasNoStore(List<String> headers) {

        if (headers != null) {
            for (String header : headers) {
                header = header.toLowerCase();
                if (header.contains("no-store")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passes a null callback, so the default socket factory is kept and both http and https URLs
     * work.
     */
    public static HttpURLConnection openConnection(URL url,
            String method, final int connectionTimeout) throws IOException {
        return openSslConnection(url, method, connectionTimeout, null);
    }

    public static HttpURLConnection openSslConnection(URL url,
            String method, final int connectionTimeout, final Callback<Socket> callback) throws IOException {

        // openConnection only creates the connection object; the network exchange starts later,
        // once makeRequest reads the headers.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Only the exact string "POST" enables output, and makeRequest writes a body only when
        // output is enabled, so for example PUT sends no body.
        if (method.equals("POST")) {
            connection.setDoOutput(true);
        }
        // A single value, in milliseconds, is used for both the connect timeout and the read
        // timeout.
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(connectionTimeout);
        if (callback != null) {
            // The cast to HttpsURLConnection below needs an https URL, which is checked here
            // first.
            Assertions.checkCondition(url.getProtocol().equals("https"));
            // Hands every socket created for this connection to the caller
            ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketHelper.TlsSocketFactory(new Callback<Socket>() {
                @Override
                public void callback(Socket secureSocket) {
                    callback.callback(secureSocket);
                }
            }));
        }
        return connection;
    }

    /**
     * Sends the header text, encoded with the platform default charset by getBytes(), followed by
     * any non-empty body. The response is parsed from the socket's input stream. The socket is
     * closed on every path, even when a write fails, and close errors are discarded, so
     * HttpResponse must finish reading during construction.
     */
    public static HttpResponse sendRequest(HttpRequest request, Socket socket) throws IOException, ParseException {
        HttpResponse response;
        try {
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            out.write(request.getHeadersString(true).getBytes());
            if (request.getBody() != null && request.getBody().length > 0) {
                out.write(request.getBody());
            }
            out.flush();
            response = new HttpResponse(request, socket.getInputStream());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return response;
    }

    public static HttpResponse makeRequest(HttpURLConnection connection, HttpRequest request) throws IOException, ParseException {
        // setRequestProperty replaces any earlier value for the same key, so each header name ends
        // up with a single value on the connection.
        for (Map.Entry<String, String> entry : request.getHeaders().getHeadersMap().entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }

        if (connection.getDoOutput()) {
            LOG.debug("HttpHelper: makeRequest: sending POST body");
            OutputStream out = connection.getOutputStream();
            if (request.getBody() != null) {
                out.write(request.getBody());
            }
            out.flush();
        }

        HttpResponse response = new HttpResponse(request);
        LOG.debug("HttpHelper: makeRequest: retrieving headers");
        // Reading the header fields makes the connection send the request and read the response
        // status and headers. HttpURLConnection stores the status line under a null key; the
        // assertion checks that it is set only once.
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() == null) {
                Assertions.checkCondition(response.getStatusLine() == null);
                response.setStatusLine(entry.getValue().get(0));
            } else {
                for (String value : entry.getValue()) {
                    LOG.debug("HttpHelper: retrieved header {}", value);
                    response.getHeaders().addValue(entry.getKey(), value);
                }
            }
        }

        // The error stream is checked first because getInputStream throws for error statuses; this
        // way 4xx/5xx bodies come back as responses instead of exceptions.
        InputStream inputStream = connection.getErrorStream();
        if (inputStream == null) {
            inputStream = connection.getInputStream();
        }
        if (inputStream != null) {
            LOG.debug("HttpHelper: makeRequest: reading body");
            response.setBody(new BufferedInputStream(inputStream));
            LOG.debug("HttpHelper: makeRequest: response\n{}", response);
            return response;
        }
        // Reached only when neither stream is available.
        throw new IOException("No response inputstream");
    }
}
