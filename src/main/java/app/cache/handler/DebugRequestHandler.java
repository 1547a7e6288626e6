/*
 * Reports how the cache would key a captured request. The request_url query parameter names a URL,
 * and the request body holds a raw HTTP request. When both are present, the body is parsed, the
 * account for the URL is looked up, a CacheKey is built and the cache file is opened. The key, a
 * cache-hit flag and the original versus filtered headers, POST body and URL come back as a
 * one-element JSON array. Otherwise the request line is echoed, and failures come back as error
 * text, all returned through CacheUtils.cacheBody.
 */
package app.cache.handler;

import app.account.config.AccountHelper;
import app.cache.CacheKey;
import app.cache.config.CacheFilePair;
import app.cache.config.CacheUtils;
import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;

import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import app.core.extender.AppExtender;

public class DebugRequestHandler extends RequestHandler {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(
          DebugRequestHandler.class.getName());
  /**
   * Query parameter naming the URL whose cache key is reported.
   */
  public static final Object REQUEST_URL_KEY = "request_url";

  public DebugRequestHandler(OpenCacheRequest request, AppExtender extender, ProxyContext context, String path) {
    super(request, extender, context);
  }

  @SuppressWarnings("unchecked")
  @Override
  public ProxyResponse handleRequest(CacheCounters counter, Account account,
          Preferences preferences)
          throws FileNotFoundException, IOException, AuthenticationFailedException {
    OpenCacheRequest request = getRequest();
    String response = null;
    String url = null;
    
    Map<String, String> parsedQuery = parseQuery(new URL(
            request.url).getQuery());
    url = parsedQuery.get(REQUEST_URL_KEY);
    if (url != null) {
      url = URLDecoder.decode(url);
    }
    
    // Without a target URL or a body there is nothing to key, so the incoming request line is
    // echoed back.
    if (url == null || !request.hasBody()) {
      response = request.request.getRequestLine().toString();
    } else {
      try {
        String requestString = request.request.getBodyString();
        // Turns bare line feeds into CRLF so the pasted text parses as HTTP, whose lines end in
        // CRLF.
        requestString = requestString.replaceAll("\n", "\r\n");
        HttpRequest httpRequest = new HttpRequest(new ByteArrayInputStream(
                requestString.getBytes()));
        String method = httpRequest.getRequestLine().method;
        JSONObject responseObject = new JSONObject();
        
        // The nested try separates lookup failures from parse failures, so the error text says
        // which stage failed.
        try {
          // getDatabase is cast to AccountManagerLookup to find the account for the URL; a failed
          // cast lands in the inner catch.
          final Account lookupAccount = ((AccountManagerLookup) context
                  .getDatabase()).findAccount("", url, preferences);
          AppConfig siteConfig = AccountHelper.resolveAppConfig(lookupAccount);
          final CacheKey key = new CacheKey(lookupAccount, url, httpRequest,
                  lookupAccount.getUser(), siteConfig);
          final CacheFilePair fileKey = CacheEngine.openCacheFile(context
                  .getResponseCache(), lookupAccount, key.key, url);
          
          responseObject.put("lookupkey", key.key);
          // True when the directory of the cache file for this key already exists.
          responseObject.put("cache_hit", fileKey.directory.exists());
          JSONObject headerObject = new JSONObject();
          headerObject.put("original", httpRequest.getHeadersString());
          // An empty string is used when the key produced no filtered header dump.
          headerObject.put("filtered",
                  key.headersDump != null ? key.headersDump : "");
          responseObject.put("headers", headerObject);
          // The body section is added only for POST, matched case-insensitively.
          if (method.equalsIgnoreCase("POST")) {
            JSONObject postObject = new JSONObject();
            postObject.put("original", httpRequest.getBodyString());
            postObject.put("filtered", key.getBodyDump());
            responseObject.put("postbody", postObject);
          }
          JSONObject urlObject = new JSONObject();
          urlObject.put("original", url);
          urlObject.put("filtered", key.path);
          responseObject.put("url", urlObject);
          response = "[" + responseObject.toJSONString() + "]";
        } catch (Exception e) {
          response = "Error looking up key for " + url;
          response += e.getMessage();
          LOG.error(response, e);
        }
      } catch (Exception e) {
        // Parse failures include the raw request body in the message, so the text that could not
        // be parsed is visible.
        response = "Error creating httprequest " + e.getMessage();
        response += "Request body: ' "
                + request.request.getBody().toString()
                + " '";
        LOG.error(response, e);
      }
    }
    
    if (response == null) {
      response = "no post data";
      return CacheUtils.cacheBody(request, response, preferences,
              context.getContext().counter, context.getMetrics());
    }
    
    return CacheUtils.cacheBody(request, response, preferences,
            context.getContext().counter, context.getMetrics());
  }
}
