package app.cache.handler;

import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;

import app.cache.config.CacheUtils;
import app.cache.stats.CacheCounters;
import app.util.text.TextBuilders;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import app.cache.request.OpenCacheRequest;
import app.core.extender.AppExtender;

/**
 * Fetches the requested URL through the cache.
 */
public class RewriteHandler extends RequestHandler {

  public RewriteHandler(OpenCacheRequest request, AppExtender extender, ProxyContext context, String path) {
    super(request, extender, context);
  }

  @Override
  public ProxyResponse handleRequest(CacheCounters counters, Account account, Preferences prefs)
      throws FileNotFoundException, IOException, AuthenticationFailedException {
    try {
      return CacheUtils.fetchAndCache(request, null, context, prefs);
    } catch (MalformedURLException e) {
      throw new FileNotFoundException(
          TextBuilders.newStringBuilder("Bad URL: ").append(request.url).toString());
    }
  }
}
