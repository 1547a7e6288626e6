package app.cache.handler;

import com.velledex.cache.config.Configuration;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import app.cache.config.CacheUtils;
import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;
import app.util.text.TextBuilders;
import app.core.extender.AppExtender;
import app.account.match.AccountMatcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.slf4j.Logger;

/**
 * Reports whether the URL in the "url" query parameter maps to an account, as the body "true" or
 * "false".
 */
public class AccountUrlCheckHandler extends RequestHandler {
  public static final Logger logger =
      MoboLogger.INSTANCE.getLogger(AccountUrlCheckHandler.class.getSimpleName());

  protected AccountUrlCheckHandler() {
    super(null, null, null);
  }

  public AccountUrlCheckHandler(OpenCacheRequest request, AppExtender extender, ProxyContext context, String path) {
    super(request, extender, context);
  }

  @Override
  public ProxyResponse handleRequest(CacheCounters counters, Account account, Preferences prefs)
      throws FileNotFoundException, IOException, AuthenticationFailedException {
    ProxyResponse pxRes = null;
    try {
      final String body = matchAccountUrl(extractUrlParam());
      pxRes = CacheUtils.cacheBody(
              request, body, prefs, context.getContext().getCounter(), context.getMetrics());
    } catch (Throwable e) {
      if (e instanceof NotFoundException) {
        logger.info(
                TextBuilders.newStringBuilder("URL not quorvized, url=")
                        .append(request.url).toString());
      } else {
        logger.warn(
                TextBuilders.newStringBuilder("Error handling request, url=")
                        .append(request.url).toString(), e);
      }
      pxRes = new ProxyResponse(request, true);
      pxRes.handled = true;
      HttpRequest httpRequest = request.request;
      AccountMatcher.sendCannedResponse(
              null,
              pxRes,
              Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
              request.url,
              context,
              prefs);
    }
    return pxRes;
  }

  public final String matchAccountUrl(String src)
          throws FileNotFoundException, ObjectManagerException, NotFoundException {
    // One-element array so createAccount can hand back the redirect flag.
    boolean[] redirect = new boolean[] { false };
    if (context.createAccount(src, null, null, redirect, null, null, null) == null) {
      throw new NotFoundException(TextBuilders.concatTwo("No account match for URL=", src));
    } else {
      // The body is the redirect flag, "true" or "false", not whether an account exists.
      return Boolean.valueOf(redirect[0]).toString();
    }
  }

  /**
   * Returns the decoded "url" query parameter; a missing query or parameter causes a
   * NullPointerException that becomes NotFoundException.
   */
  public final String extractUrlParam()
          throws MalformedURLException, NotFoundException, UnsupportedEncodingException {
    URL url = new URL(request.url);
    try {
      HashMap<String, String> params = (HashMap<String, String>) parseQuery(url.getQuery());
      String userUrl = params.get("url");
      return java.net.URLDecoder.decode(userUrl, Charset.defaultCharset().name());
    } catch(NullPointerException e) {
      throw new NotFoundException(
                TextBuilders.newStringBuilder("url not found, url=").append(request.url).toString());
    }
  }
}
