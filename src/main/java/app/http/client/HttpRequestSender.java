/*
 * Sends one HttpRequest over HttpURLConnection and turns the reply into an HttpResponse. The
 * constructor parses the URL and builds the request from its file part; execute opens a
 * connection, copies headers, optionally checks the server certificate, writes any body and reads
 * status, headers and stream into the response. Every instance shares the static ConnectionTarget
 * in defaultRequester: its scheme, host and port are rewritten whenever an instance has no
 * session, and its baseUrl feeds log and error text. The instance lock guards the session and the
 * URL reads at the start of execute.
 */
package app.http.client;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpRequesterAPI;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import app.lifecycle.CertificatePinVerifier;
import app.core.util.device.DeviceUtils;

public class HttpRequestSender implements RequestExecutor {
    /**
     * Shared by every instance; execute casts it to ConnectionTarget, so it must hold one.
     */
    public static HttpRequesterAPI defaultRequester;
    /**
     * -1 means the length is taken from the request body at execute time; 0 sends no body.
     */
    public int bodyLength;
    public int port;
    public HttpRequest request;
    public SessionHandle session;
    public URL url;
    public CertificateValidator validator;

    static {
        defaultRequester = new ConnectionTarget();
    }

    public HttpRequestSender() {
        this.bodyLength = -1;
    }

    /**
     * Clearing the session makes the next execute build a new RequestSession and rewrite the
     * shared target's scheme, host and port.
     */
    public synchronized void releaseSession() {
        if (this.session != null) {
            this.session = null;
        }
    }

    public HttpResponse execute(long readTimeout, HttpRequesterAPI.Flag... flags) throws IOException, ParseException, TimeoutException {
        HttpResponse response = null;
        String scheme;
        String targetHost;
        int targetPort;
        synchronized (this) {
            scheme = this.url.getProtocol();
            targetHost = this.url.getHost();
            targetPort = this.port;
            // The shared target's fields are set only when no session exists, so they keep the
            // values of whichever instance last created a session.
            if (this.session == null) {
                String protocol = this.url.getProtocol();
                String host = this.url.getHost();
                int port = this.port;
                ConnectionTarget target = (ConnectionTarget) defaultRequester;
                target.scheme = protocol;
                target.host = host;
                target.port = port;
                this.session = new RequestSession(target);
            }
        }
        HttpRequest request = this.request;
        int flagBits = HttpRequesterAPI.Flag.createMask(flags);
        // An explicit bodyLength wins, else the body's length, else 0 for a null body; a 12-byte
        // body with bodyLength -1 sends 12 bytes.
        int bodyLength = this.bodyLength == -1 ? this.request.getBody() == null ? 0 : this.request.getBody().length : this.bodyLength;
        CertificateValidator certificateValidator = this.validator;
        ConnectionTarget requester = (ConnectionTarget) defaultRequester;
        int tries = 0;
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection connection = null;
        // Up to three attempts; failures while opening or reading are logged and retried
        while (tries < 3) {
            // Closes the previous attempt's connection and streams before a retry; on the first
            // pass all three are null and nothing is closed.
            requester.closeQuietly(connection, out, in);
            URL requestUrl;
            try {
                requestUrl = new URL(scheme, targetHost, targetPort, request.getRequestLine().uri);
                // When isApiLevel16 is false, SslUtils.openConnection installs a TlsSocketFactory
                // on HTTPS connections; otherwise the URL opens its own connection.
                if (DeviceUtils.isApiLevel16()) {
                    connection = (HttpURLConnection) requestUrl.openConnection();
                } else {
                    connection = SslUtils.openConnection(requestUrl, scheme.equalsIgnoreCase("HTTPS"));
                }
                connection.setRequestMethod(request.getRequestLine().method);
                // The long timeout is narrowed to int milliseconds; values beyond int range wrap
                // on the cast.
                connection.setReadTimeout((int) readTimeout);
                if (HttpRequesterAPI.Flag.NO_AUTO_REDIRECT.isFlagSet(flagBits)) {
                    connection.setInstanceFollowRedirects(false);
                }
            } catch (MalformedURLException e4) {
                throw new ParseException("Error building URL, (" + requester.describeException(e4) + ") " + requester.baseUrl() + " file=" + request.getRequestLine().uri, 0);
            } catch (IOException e5) {
                if (tries++ >= 3) {
                    throw e5;
                }
                ConnectionTarget.LOG.warning("HttpURLConnection.openConnection " + requester.baseUrl() + " - IOException (" + requester.describeException(e5) + ") Try " + tries + " of " + 3);
                continue;
            } catch (NoSuchAlgorithmException e6) {
                ConnectionTarget.LOG.warning("HttpURLConnection.openConnection " + requester.baseUrl() + " - NoSuchAlgorithmException (" + requester.describeException(e6));
                throw new IOException("Error configuring SSLSocketFactoryEx (" + requester.describeException(e6) + ") " + requester.baseUrl());
            } catch (KeyManagementException e7) {
                ConnectionTarget.LOG.warning("HttpURLConnection.openConnection " + requester.baseUrl() + " - KeyManagementException (" + requester.describeException(e7));
                throw new IOException("Error configuring SSLSocketFactoryEx (" + requester.describeException(e7) + ") " + requester.baseUrl());
            }
            // A body without a Content-Type gets text/html in UTF-8, written into the request
            // itself so later attempts reuse it.
            if (bodyLength > 0) {
                if (request.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE) == null) {
                    request.getHeaders().setValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE, "text/html; charset=utf-8");
                }
            }
            for (Map.Entry<String, String> header : request.getHeaders().getHeadersMap().entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            if (bodyLength > 0) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length equal to bodyLength, so exactly
                // that many bytes must be written below.
                connection.setFixedLengthStreamingMode(bodyLength);
                if (scheme.equalsIgnoreCase("HTTPS") && certificateValidator != null) {
                    // Connecting first completes the TLS handshake so the server certificate can
                    // be checked before any body is sent; the cast requires the validator to be a
                    // CertificatePinVerifier.
                    connection.connect();
                    HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
                    if (!((CertificatePinVerifier) certificateValidator).verify(httpsURLConnection)) {
                        ConnectionTarget.LOG.severe("Certificate not valid for " + requestUrl.getHost());
                        throw new IOException("Certificate not valid for " + requestUrl.getHost());
                    }
                }
                try {
                    out = connection.getOutputStream();
                    out.write(request.getBody(), 0, bodyLength);
                    out.flush();
                } catch (IOException e) {
                    ConnectionTarget.LOG.severe("Request body cannot be written to the output stream " + requester.baseUrl() + e);
                    throw e;
                }
            } else if (scheme.equalsIgnoreCase("HTTPS") && certificateValidator != null) {
                connection.connect();
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
                if (!((CertificatePinVerifier) certificateValidator).verify(httpsURLConnection)) {
                    ConnectionTarget.LOG.severe("Certificate not valid for " + requestUrl.getHost());
                    throw new IOException("Certificate not valid for " + requestUrl.getHost());
                }
            }
            try {
                int responseCode = connection.getResponseCode();
                // Only 2xx reads the normal stream; any other status reads the error stream, which
                // may be null.
                if (responseCode >= 200 && responseCode < 300) {
                    in = connection.getInputStream();
                } else {
                    in = connection.getErrorStream();
                }
                // Headers are parsed after the stream is chosen; a ParseException here, such as a
                // missing status line, is retried like a read failure.
                response = requester.buildResponse(request, connection);
                if (in != null) {
                    response.setBody(in);
                }
            } catch (IOException e2) {
                // Read failures loop again; three failed attempts of these kinds leave response
                // null and end in TimeoutException.
                if (tries++ < 3) {
                    ConnectionTarget.LOG.warning("HttpURLConnection.getInputStream " + requester.baseUrl() + " - IOException (" + requester.describeException(e2) + ") Try " + tries + " of " + 3);
                    continue;
                }
            } catch (ParseException e3) {
                if (tries++ >= 3) {
                    throw e3;
                }
                ConnectionTarget.LOG.warning("HttpURLConnection.getResponseHeaders " + requester.baseUrl() + " - ParseException (" + requester.describeException(e3) + ") Try " + tries + " of " + 3);
                continue;
            }
            // The connection and streams are closed before the response is returned.
            requester.closeQuietly(connection, out, in);
            break;
        }
        if (response == null) {
            throw new TimeoutException("No response for: url=" + requester.baseUrl());
        }
        return response;
    }

    /**
     * Without an explicit port the scheme's default is used, so an https URL with no port gets 443
     * and one naming port 8080 gets 8080.
     */
    public final void setUrl(String newUrl) throws MalformedURLException {
        this.url = new URL(newUrl);
        if (this.url.getPort() == -1) {
            this.port = this.url.getDefaultPort();
        } else {
            this.port = this.url.getPort();
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            releaseSession();
        } finally {
            super.finalize();
        }
    }

    @Override
    public String toString() {
        return this.request.toString();
    }

    public HttpRequestSender(String method, String uri, String version, byte[] body) throws MalformedURLException, ParseException {
        this.bodyLength = -1;
        setUrl(uri);
        // The request target is the URL's file part, path plus query, so a URL ending in /a?b=1
        // sends /a?b=1.
        HttpRequest newSendRequest = new HttpRequest(method, this.url.getFile(), version, body);
        releaseSession();
        setUrl(uri);
        this.request = newSendRequest;
        // HEAD forces a zero body length so no body is written even if one was given.
        if (method.equalsIgnoreCase("HEAD")) {
            this.bodyLength = 0;
        }
    }
}
