/*
 * Static helpers for opening HTTP or HTTPS connections and for reading byte lines from a stream.
 */
package app.http.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import app.core.util.device.DeviceUtils;
import app.http.headers.TlsSocketHelper.TlsSocketFactory;

public final class SslUtils {
    public static final int DEFAULT_PORT;

    static {
        DEFAULT_PORT = 0;
        Charset.forName("US-ASCII");
    }

    /**
     * An HTTPS request on a device where isApiLevel16 is false gets a TlsSocketFactory and a
     * charset request property; every other case returns the plain connection from the URL.
     */
    public static HttpURLConnection openConnection(URL url, boolean useNativeImpl) throws NoSuchAlgorithmException, KeyManagementException, IOException {
        if (useNativeImpl && !DeviceUtils.isApiLevel16()) {
            TlsSocketFactory socketFactory = new TlsSocketFactory(null);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(socketFactory);
            connection.setRequestProperty("charset", "utf-8");
            return connection;
        }
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Reads one byte at a time up to and including the LF byte (10), so a stream holding a, b, LF,
     * c, d returns a, b, LF, then c, d, then null; a CR before the LF is kept.
     */
    public static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            int ch = in.read();
            if (ch >= 0) {
                bos.write(ch);
                if (ch == 10) {
                    break;
                }
            } else {
                break;
            }
        }
        // Null only when the stream ends before any byte is read.
        if (bos.size() == 0) {
            return null;
        }
        return bos.toByteArray();
    }
}
