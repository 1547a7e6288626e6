/*
 * Callback for a received response and for int progress updates on it.
 */
package app.http.client;

import com.velledex.web.http.HttpResponse;

public interface ResponseListener {
    void onResponse(HttpResponse httpResponse);

    void onProgress(HttpResponse httpResponse, int progress);
}
