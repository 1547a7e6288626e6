/*
 * Downloads a URL's body into a caller's output stream through a pluggable StreamCopier.
 * openConnection gives https links a connection whose socket factory comes from a fresh TLS
 * SSLContext; other protocols get the plain connection. download sets 15-second timeouts, converts
 * the TLS setup exceptions into IOException and hands the response stream to the copier. Both
 * copiers in this package close the source and the destination.
 */
package app.cache.files;

import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;

public class UrlDownloader
{
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(UrlDownloader.class.getName());

    public static java.net.URLConnection openConnection(URL url) throws java.security.NoSuchAlgorithmException, KeyManagementException, IOException
    {
        // get instance of URL Connection
        java.net.URLConnection urlConnection;

        // make SSL Connection for https link
        if (url.getProtocol().equals("https"))
        {
            // specify TLS Protocol
            javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");

            // Initialize SSL Context
            sslContext.init(null, null, null);

            // get the URL Connection
            javax.net.ssl.HttpsURLConnection httpsConnection = (javax.net.ssl.HttpsURLConnection) url.openConnection();

            // set the SSL socket factory on the connection
            javax.net.ssl.SSLSocketFactory NoSSLv3Factory = sslContext.getSocketFactory();

            // The factory comes from an SSLContext initialised with all-null arguments, which
            // selects the platform's default key managers, trust managers and random source.
            httpsConnection.setSSLSocketFactory(NoSSLv3Factory);

            urlConnection = httpsConnection;
        }
        // Not https? Just get plain connection.
        else
        {
            urlConnection = url.openConnection();


        }
        return urlConnection;
    }

    public long download(String urlString, StreamCopier copier, OutputStream destStream) throws IOException
    {
        InputStream sourceStream;
        // A malformed urlString throws MalformedURLException, an IOException, before any
        // connection is attempted.
        URL url = new URL(urlString);
        try
        {
            URLConnection sourceConnection = openConnection(url);

            // Both timeouts are in milliseconds, so a stalled connect or read fails with an
            // IOException after 15 seconds.
            sourceConnection.setReadTimeout(15000);
            sourceConnection.setConnectTimeout(15000);

            sourceStream = sourceConnection.getInputStream();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
        catch (KeyManagementException e)
        {
            throw new IOException(e);
        }

        return copier.copy(sourceStream, destStream);
    }
}
