package app.client.util;

import com.velledex.utilities.UIFeature;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.preferences.PreferenceService;
import app.util.ChartRenderer;

/**
 * Client-side checks of the service: the proxy test (a request carrying the proxy-validate header,
 * which the app's own proxy answers with "POLO"), and what the preferences allow.
 */
public final class ClientUtils {

    private ClientUtils() {
    }

    /** A GET that asks the proxy on the path to answer for itself. */
    public static HttpURLConnection openConnection(URL url, long connectTimeoutMs, long readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout((int) connectTimeoutMs);
        connection.setReadTimeout((int) readTimeoutMs);
        connection.setUseCaches(false);
        connection.setRequestProperty(HttpHeaderType.MOBO_PROXY_VALIDATE.toString(), "MARCO");
        return connection;
    }

    /** True when the answer came from the app's proxy (ClientHandler.PROXY_VALIDATE_RESPONSE). */
    public static boolean isResponseOk(HttpURLConnection connection) {
        return "POLO".equals(connection.getHeaderField(HttpHeaderType.MOBO_PROXY_VALIDATE.toString()));
    }

    /** Speed-test apps may stay in the tunnel only in developer mode. */
    public static boolean isSpeedTestAllowed(PreferenceService prefs) {
        return prefs.isDeveloperMode();
    }

    /** The service may run in the foreground under background limits only with a licence. */
    public static boolean isForegroundAllowed(PreferenceService prefs, UIFeature feature) {
        return ChartRenderer.isLicenseActive(prefs, feature);
    }
}
