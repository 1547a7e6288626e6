package app.cache.handler;

import com.velledex.cache.config.Configuration;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheResponseConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;
import app.core.extender.AppExtender;
import app.util.text.TextBuilders;
import app.account.match.AccountMatcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Answers a request with a response configured for offline use instead of going to the network.
 */
public class OfflineResponseHandler extends RequestHandler {

  public static final Logger logger =
      MoboLogger.INSTANCE.getLogger(OfflineResponseHandler.class.getName());

  /**
   * Returns a handler only for GET requests with caching enabled and an offline response
   * configured for the URL and headers; otherwise throws NotFoundException.
   */
  public static RequestHandler createOfflineHandler(
      final boolean disableCache,
      final AppConfig config,
      final OpenCacheRequest request,
      final ProxyContext proxy,
      final AppExtender appEx) throws NotFoundException {

    // Every method except GET goes straight to the NotFoundException.
    if (!disableCache
            && request.request.getRequestLine().method.equals("GET")) {
      CacheResponseConfig offlineResponse =
              config.getCache().getGetConfig(
                      config.isUrlIgnoreCase(),
                      request.url,
                      request.request.getHeadersString()).getOfflineResponse();
      if (offlineResponse != null) {
        return new OfflineResponseHandler(request, appEx, proxy, offlineResponse);
      }
    }
    throw new NotFoundException(
            TextBuilders.newStringBuilder("No offline response configured for url=")
                    .append(request.url).toString());
  }

  public final CacheResponseConfig cacheConfig;

  public OfflineResponseHandler(
      final OpenCacheRequest request,
      final AppExtender appEx,
      final ProxyContext proxy,
      final CacheResponseConfig rule) {
    super(request, appEx, proxy);
    this.cacheConfig = rule;
  }

  @Override
  public ProxyResponse handleRequest(
      final CacheCounters counters,
      final Account account,
      final Preferences prefs)
          throws FileNotFoundException, IOException, AuthenticationFailedException {

    TextBuilders.debugBuilder(
            TextBuilders.newStringBuilder("Offline response configured for URL: "),
            request.url,
            logger);

    ProxyResponse pxRes = null;
    AccountManagerLookup accts = (AccountManagerLookup) context.getDatabase();
    // The account flag decides the offline flag of the ProxyResponse.
    boolean redirect = accts.checkAccountFlag(account, context.getContext().isEnabled());

    pxRes = new ProxyResponse(request, redirect);

    // If building the configured response fails to parse, the canned not-found response is sent
    // instead, with the same ProxyResponse.
    try {
      AccountMatcher.sendCustomResponse(
              account,
              pxRes,
              cacheConfig.getResponse(request.url, request.request, account.getUid()),
              request.url,
              prefs,
              context.getContext().getCounter(),
              context.getMetrics());
    } catch (ParseException e) {
      logger.error(
              TextBuilders.newStringBuilder("Error creating offline response: url=")
                      .append(request.url).toString(), e);

      HttpRequest httpRequest = request.request;
      AccountMatcher.sendCannedResponse(
              account,
              pxRes,
              Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
              request.url,
              context,
              prefs);
    }

    return pxRes;

  }
}
