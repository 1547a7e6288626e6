/*
 * Callback receiving either an error message or a response's URL, headers, body, time and text.
 */
package agent.console;

import java.net.URL;
import java.util.Map;

public interface MmcRequestListener {

    void onError(final String message);

    void onResponse(final URL url, final Map<String, String> headers, final byte[] body, final long time, final String text);
}
