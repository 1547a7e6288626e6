/*
 * Base for per-request handlers. It keeps the request, AppExtender and ProxyContext given at
 * construction, subclasses build the ProxyResponse in handleRequest, and parseQuery splits a URL
 * query string into a map.
 */
package app.cache.handler;

import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;
import app.core.extender.AppExtender;

import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class RequestHandler {
  
  public final OpenCacheRequest request;
  public final AppExtender settings;
  public final ProxyContext context;
  
  public RequestHandler(OpenCacheRequest request, AppExtender settings, ProxyContext context) {
    this.request = request;
    this.settings = settings;
    this.context = context;
  }
  
  public abstract ProxyResponse handleRequest(CacheCounters counter, Account account,
          Preferences preferences) throws FileNotFoundException, IOException, AuthenticationFailedException;

  /**
   * Splits on '&' and then '=' without decoding, e.g. a=1&b=2 gives {a=1, b=2}. A repeated name
   * keeps its last value, a=b=c gives value b, and a pair with no '=' throws
   * ArrayIndexOutOfBoundsException.
   */
  public static Map<String, String> parseQuery(String query) {
    String[] queryPairs = query.split("&");
    Map<String, String> params = new HashMap<String, String>();
    
    for (String pair : queryPairs) {
      params.put(pair.split("=")[0], pair.split("=")[1]);
    }
    return params;
  }

  public final OpenCacheRequest getRequest() {
		return request;
	}
}
