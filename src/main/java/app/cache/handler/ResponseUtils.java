package app.cache.handler;

import com.velledex.cache.config.Configuration;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;

import app.cache.request.OpenCacheRequest;
import app.account.match.AccountMatcher;

import java.text.ParseException;

/**
 * A util class to create responses.
 */
public class ResponseUtils {


    /**
     * Builds the configured stub response, or a not-found canned response when none is available.
     */
    public static ProxyResponse buildCannedResponse(OpenCacheRequest request, RequestResponseConfig requestResponseConfig, ProxyContext proxyContext, Preferences preferences) {
        // The response is marked handled before any body is filled in, so both the stub path and
        // the not-found fallback return a handled response.
        ProxyResponse dropResponse = new ProxyResponse(request, true);
        dropResponse.handled = true;
        // With no configured response this skips straight to the not-found canned response.
        if (requestResponseConfig.getResponse() != null) {
            try {
                // This cast assumes the proxy context is a CacheEngine; any other implementation fails
                // here with a ClassCastException, which is not caught.
                int uid = ((CacheEngine) proxyContext).accountManager.getSyncPendingAccount().getUid();
                AccountMatcher.sendCustomResponse(null, dropResponse, requestResponseConfig.getResponse().getResponse(request.url, request.request, uid), request.url, preferences, ((CacheEngine) proxyContext).context.getCounter(), ((CacheEngine) proxyContext).cacheHandles);
                return dropResponse;
            } catch (ParseException e) {
                // Fall back to the not-found response below.
            }
        }
        // Reached when no response is configured or when building the stub fails with a
        // ParseException.
        AccountMatcher.sendCannedResponse(null, dropResponse, Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, proxyContext, preferences);
        return dropResponse;
    }

    /**
     * Gets the Stub response for Data Saver Proxy Server.
     *
     */
    public static RequestResponseConfig getCompressionCanaryConfig(OpenCacheRequest request) {
        try {
            // A NotFoundException means no canary stub matches this request, and callers get null
            // instead.
            return MoboConfigInstance.get().getGlobal().getChromeDataCompressionProxyCanaryStubConfig(true, request.url, request.request.getHeadersString(),
                    request.request.getBodyString());
        } catch (NotFoundException e) {
            return null;
        }
    }

    public static RequestResponseConfig getStubbedRequestConfig(OpenCacheRequest request) {
        try {
            // Returns null when no stubbed config matches the URL, headers and body.
            return MoboConfigInstance.get().getGlobal().getStubbedRequestConfig(true, request.url, request.request.getHeadersString(), request.request.getBodyString());
        } catch (NotFoundException e) {
            return null;
        }
    }


}
