package app.http.client;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks the server certificate of an HTTPS connection before HttpRequestSender sends on it.
 */
public interface CertificateValidator {

    /** False if the connection's certificate is not accepted. */
    boolean verify(HttpsURLConnection connection);
}
