/*
 * Static helpers used while serving cached requests: they resolve an account's app config to load
 * its extender or read per-request cache settings, wrap stored responses or plain string bodies
 * into handled proxy responses passed to the account matcher, and evaluate boolean gates for
 * caching, forwarding and SIP handling. No state is kept between calls apart from the shared
 * logger, so the methods can be called in any order.
 */
package app.cache.config;

import app.account.config.AccountHelper;
import app.cache.LazyPreferences;
import app.agent.PreferenceStore;
import app.cache.handler.ProxyContext;
import app.cache.handler.CacheEngine;
import app.cache.handler.ProxyResponse;
import app.cache.request.OpenCacheRequest;
import app.core.extender.AppExtender;
import app.core.extender.AppExtenderLoader;
import app.http.headers.HttpHelper;
import app.account.match.AccountMatcher;
import com.velledex.cache.config.Configuration;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

public class CacheUtils {

    public final static Logger logger = MoboLogger.INSTANCE.getLogger(CacheUtils.class.getName());

    /**
     * Returns null for a null account, when the resolved config has no extender, or when loading
     * fails with an access, missing-class or instantiation error, each only logged as a warning;
     * any runtime exception is logged as an error and rethrown.
     */
    public static AppExtender getAppExtender(Account account) {
        AppExtender appExtender = null;
        if(account != null) {
            try {
                AppConfig.ExtenderConfig extender = AccountHelper.resolveAppConfig(account).getExtender();
                if(extender != null) {
                    appExtender = AppExtenderLoader.load(extender.getImportName());
                }
            } catch(IllegalAccessException e) {
                logger.warn("Util.getAppExtender", e);
            } catch(ClassNotFoundException e) {
                logger.warn("Util.getAppExtender", e);
            } catch(InstantiationException e) {
                logger.warn("Util.getAppExtender", e);
            } catch(RuntimeException e) {
                logger.error("Util.getAppExtender", e);
                throw e;
            }
        }
        return appExtender;
    }


    /**
     * The returned response is always marked handled: a file response read for the tag is sent as
     * a custom response, and if that read reports not found a canned not-found response is sent
     * instead. Exceptions other than NotFoundException propagate to the caller.
     */
    public static ProxyResponse fetchAndCache(OpenCacheRequest request, String tag, ProxyContext context, Preferences preferences) throws IOException {

        ProxyResponse proxyResponse = new ProxyResponse(request, true);

        proxyResponse.handled = true;
        try {
            HttpResponse response = HttpHelper.readFileResponse(tag);
            AccountMatcher.sendCustomResponse(null, proxyResponse, response, request.url, preferences, context.getContext().getCounter(), context.getMetrics());
            proxyResponse.contentType = null;
        } catch(NotFoundException e) {
            HttpRequest failedRequest = request.request;
            AccountMatcher.sendCannedResponse(null, proxyResponse, Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, context, preferences);
        }
        return proxyResponse;

    }

    public static ProxyResponse cacheResponse(OpenCacheRequest request, HttpResponse cacheResponse,
            Preferences preferences, int flags, CacheRequestRegistry cacheRequestHandle) {
        ProxyResponse proxyResponse = new ProxyResponse(request, true);
        proxyResponse.handled = true;
        AccountMatcher.sendCustomResponse(null, proxyResponse, cacheResponse, request.url,
                preferences, flags, cacheRequestHandle);
        return proxyResponse;
    }

    /**
     * Wraps a string into a 200 response with fixed Server and CORS headers; the text is encoded
     * with the platform default charset, and a null body throws a NullPointerException.
     */
    public static ProxyResponse cacheBody(OpenCacheRequest request, String body,
                                          Preferences preferences, int flags,
                                          CacheRequestRegistry cacheRequestHandle) {
        ProxyResponse proxyResponse = new ProxyResponse(request, true);
        proxyResponse.handled = true;
        HttpResponse httpresp;
        try {
            httpresp = new HttpResponse("HTTP/1.1 200 OK\r\nServer: Relaybox\r\nAccess-Control-Allow-Origin: *\r\n");
        } catch(ParseException e) {
            throw new IllegalStateException("Bad header");//should never happen
        }
        httpresp.setBody(body.getBytes());
        // private,max-age=0 keeps shared caches from storing the body and makes clients treat it
        // as stale at once.
        httpresp.getHeaders().addValue(HttpHeaders.HttpHeaderType.CACHE_CONTROL, "private,max-age=0");
        AccountMatcher.sendCustomResponse(null, proxyResponse, httpresp, request.url,
                preferences, flags, cacheRequestHandle);
        return proxyResponse;
    }

    /**
     * Needs both an enabled account and preferences without the disable-all switch; a null account
     * or null preferences throws a NullPointerException.
     */
    public static boolean isCachingEnabled(Account account, Preferences preferences) {
        return account.isEnabled() && !preferences.isDisableAll();
    }


    /**
     * Whether the cache config matching the request, or else the site-wide cache config, asks
     * to always commit on close.
     */
    public static boolean isAlwaysCommitOnClose(Account account, OpenCacheRequest cacheRequest) {

        boolean alwaysCommit;
        AppConfig appConfig = AccountHelper.resolveAppConfig(account);
        // The method check is exact and case-sensitive, so every non-GET method, such as HEAD or
        // PUT, is looked up with the POST config, which also matches on the request body.
        boolean requestMethodIsGet = cacheRequest.request.getRequestLine().method.equals("GET");
        try {
            if(requestMethodIsGet) {
                alwaysCommit = appConfig.getCache().getGetConfig(appConfig.isUrlIgnoreCase(), cacheRequest.url, cacheRequest.headers).isAlwaysCommitOnClose();
            } else {
                alwaysCommit = appConfig.getCache().getPostConfig(appConfig.isUrlIgnoreCase(), cacheRequest.url, cacheRequest.headers, cacheRequest.request.getBodyString()).isAlwaysCommitOnClose();
            }
        } catch(NotFoundException e) {
            // Fall back to the site-wide setting
            try {
                alwaysCommit = appConfig.getCache().isAlwaysCommitOnClose();
            } catch(NotFoundException e2) {
                // With no per-request and no site-wide setting, commit on close is not forced.
                alwaysCommit = false;
            }
        }
        return alwaysCommit;

    }


    public static boolean hasProxyRequestHeaders(CacheRequestRegistry.CacheRequestHandle cacheHeaders) {
        // All three must be present: a response, a request url header and a request method header.
        return cacheHeaders.response != null && cacheHeaders.response.getHeaders().getValue(HttpHeaders.HttpHeaderType.MOBO_REQUEST_URL) != null && cacheHeaders.response.getHeaders().getValue(HttpHeaders.HttpHeaderType.MOBO_REQUEST_METHOD) != null;
    }


    /**
     * All four conditions must hold: forwarding enabled, SSL in use, the preference store
     * returning true for the user agent, and no auth or cookie on the request; any one failing
     * gives false.
     */
    public static boolean isForwardingEnabled(DataCompressionProxyForwardingConfig dcpFC, PreferenceStore preferenceStore, String ua, boolean skipForwarding, boolean hasAuthOrCookie) {
        return(dcpFC.isEnableForwarding() && dcpFC.isUseSSL() &&
                preferenceStore.getBooleanValue(ua, skipForwarding) &&
                        !hasAuthOrCookie);
    }


    /**
     * Returns true when SIP is disabled in the preferences and the response's cache control
     * has no-cache set. Errors while reading the preferences are logged and give false.
     */
    public static boolean shouldCacheSip(ProxyContext engine, HttpResponse response) {
        try {
            // The casts assume the context is a CacheEngine whose preferences cache is lazy; a
            // failed cast is caught below and gives false.
            if(!((LazyPreferences) ((CacheEngine) engine).preferencesCache).getPreferences().isSIPenabled()) {
                return(new CacheControlParser(response).hasNoCache);
            }
        } catch(Throwable e) {
            // Throwable is caught, so errors as well as exceptions end up here and the method
            // falls through to false.
            logger.warn("Error retrieving preferences: " + e.getMessage(), e);
        }
        return(false);
    }


    /** Whether the handle's cached headers were already rewritten with the updates it carries. */
    public static boolean hasCacheHeaders(CacheRequestRegistry.CacheRequestHandle cache) {
        return cache.headersUpdated;
    }

    /**
     * Exact comparison with zero; negative values give false.
     */
    public static boolean isZero(long milliseconds) {
        return milliseconds == 0l;
    }

}
