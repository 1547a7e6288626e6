/*
 * Shared helper for HttpRequestSender that holds a target scheme, host and port, turns an
 * HttpURLConnection's header map into an HttpResponse, closes a connection and its streams without
 * throwing, and formats exceptions and the base URL for log and error text. HttpRequestSender
 * writes the public target fields before the calls that read them.
 */
package app.http.client;

import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpRequesterAPI;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class ConnectionTarget implements HttpRequesterAPI {
    public static final Logger LOG;
    public String host;
    public int port;
    public String scheme;

    static {
        LOG = Logger.getLogger(ConnectionTarget.class.getName());
    }

    public ConnectionTarget() {
        Proxy proxy = Proxy.NO_PROXY;
    }

    /**
     * Picks the first usable text: a non-empty localized message, else the cause's toString, else
     * the simple class name, so an IOException with no message and no cause gives "IOException".
     */
    public final String describeException(Exception e) {
        return ((e.getLocalizedMessage() == null || e.getLocalizedMessage().length() <= 0) ? e.getCause() != null ? e.getCause().toString() : e.getClass().getSimpleName() : e.getLocalizedMessage());
    }

    public final HttpResponse buildResponse(HttpRequest request, HttpURLConnection connection) throws ParseException {
        Map<String, List<String>> headers = connection.getHeaderFields();
        // HttpURLConnection keeps the status line under the null key, so a missing entry means no
        // status line was received.
        if (headers == null || headers.get(null) == null) {
            throw new ParseException("Missing Status Line", 0);
        }
        HttpResponse.HttpStatusLine statusLine = new HttpResponse.HttpStatusLine(headers.get(null).get(0));
        HttpResponse response = new HttpResponse(request, statusLine.getStatusCode(), statusLine.getReasonPhrase(), null, null);
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            // The null-key status line is skipped here, and each value of a repeated header is
            // added on its own.
            if (e.getKey() != null) {
                for (String val : e.getValue()) {
                    response.getHeaders().addValue(e.getKey(), val);
                }
            }
        }
        return response;
    }

    public final void closeQuietly(HttpURLConnection connection, OutputStream out, InputStream in) {
        if (connection != null) {
            connection.disconnect();
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                LOG.severe("Closing Output Stream - IOException " + e);
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e2) {
                LOG.severe("Closing Input Stream - IOException " + e2);
            }
        }
    }

    public final String baseUrl() {
        return this.scheme + "://" + this.host + ":" + this.port;
    }
}
