/*
 * Answers a request from the global client-access policy. The policy builds a response config from
 * the URL, the HTTP request and the sync-pending account's uid, and CacheUtils.cacheResponse turns
 * it into a ProxyResponse using the preferences, the context's counter and the metrics. Any
 * failure falls back to a handled response carrying the canned not-found reply.
 */
package app.cache.handler;

import app.account.match.AccountMatcher;
import app.cache.config.CacheUtils;
import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;

import com.velledex.cache.config.Configuration;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.CacheResponseConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import app.core.extender.AppExtender;

public class ClientAccessHandler extends RequestHandler {

  public static final Logger LOG = MoboLogger.INSTANCE
          .getLogger(ClientAccessHandler.class.getName());

  public ClientAccessHandler(OpenCacheRequest request, AppExtender extender, ProxyContext context, String path) {
    super(request, extender, context);
  }

  @Override
  public ProxyResponse handleRequest(CacheCounters counter, Account account,
          Preferences preferences)
          throws FileNotFoundException, IOException, AuthenticationFailedException {
    ProxyResponse response;
    
    try {
      // The policy is read from the current global config on each request, so a config change
      // takes effect on the next call.
      CacheResponseConfig polacyConfig = MoboConfigInstance.get().getGlobal()
              .getClientAccessPolicy();
      OpenCacheRequest request = getRequest();
      response = CacheUtils.cacheResponse(request, polacyConfig.getResponse(
              request.url, request.request, context.getAccountManager()
                      .getSyncPendingAccount().getUid()), preferences,
              context.getContext().counter, context.getMetrics());
    } catch (Throwable e) {
      // NotFoundException means the policy has nothing for this URL and gets a short info line;
      // any other Throwable is logged at warn with its stack trace.
      if (e instanceof NotFoundException) {
        LOG.info("URL not mobolized, url=" + getRequest().url);
      } else {
        LOG.warn("Error handling request, url=" + getRequest().url, e);
      }
      response = new ProxyResponse(getRequest(), true);
      response.handled = true;
      HttpRequest httpRequest = getRequest().request;
      // Fills the fallback response with the canned not-found reply, so the method still returns a
      // usable response after a failure.
      AccountMatcher.sendCannedResponse(null, response,
              Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
              getRequest().url, context, preferences);
    }
    
    return response;
  }
}
