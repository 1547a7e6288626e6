package app.cache.handler;

import com.velledex.cache.config.Configuration;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import app.cache.config.CacheUtils;
import app.cache.stats.CacheCounters;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import app.cache.request.OpenCacheRequest;
import app.core.extender.AppExtender;
import app.account.match.AccountMatcher;

/**
 * Serves the list of accounts as JSON, marking which ones match the request's page_source
 * parameter.
 */
public class AccountListHandler extends RequestHandler {
  public static final Logger logger =
      MoboLogger.INSTANCE.getLogger(AccountListHandler.class.getSimpleName());

  /**
   * Lazily filled from page_source on first use and then reused for every later call; an empty
   * array means no match or no page_source.
   */
  public Account[] cachedAccounts = null;

  public AccountListHandler(OpenCacheRequest request, AppExtender extender, ProxyContext context, String path) {
    super(request, extender, context);
  }

  @Override
  public ProxyResponse handleRequest(
      CacheCounters counters,
      Account account,
      Preferences prefs)
          throws FileNotFoundException, IOException, AuthenticationFailedException {
    ProxyResponse pxRes = null;
    try {
      AccountManagerLookup amgr = (AccountManagerLookup) context.getDatabase();
      // The session cache is tried first; a null result falls back to a full refresh, and a null
      // refresh yields an empty list.
      Account[] list = amgr.sessionCache.getAccounts();
      if (list == null) {
        list = amgr.refreshAccounts();
      }
      LinkedList<Account> accounts = new LinkedList<Account>();
      if (list != null) {
        for (Account a : list) {
          accounts.add(a);
        }
      }
      String body = buildAccountsJson(accounts, prefs);
      pxRes = CacheUtils.cacheBody(
          request, body, prefs, context.getContext().getCounter(), context.getMetrics());
    } catch (Exception e) {
      // An account list with no enabled entries throws NotFoundException, which is expected and
      // not logged; any failure ends in the canned not-found response.
      if (!(e instanceof NotFoundException)) {
        logger.warn("Error retrieving accounts", e);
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

  /**
   * Builds {"items":[...]} from enabled accounts, with "selected" set to 1 or 0; throws
   * NotFoundException when nothing was appended.
   */
  public final String buildAccountsJson(List<Account> accounts, Preferences prefs)
      throws NotFoundException {
    StringBuilder ss = new StringBuilder();
    for (Account acct : accounts) {
      if (!acct.isEnabled()) {
        continue;
      }
      ss.append("{\"uid\": \"");
      ss.append(acct.getUid());
      ss.append("\",");
      ss.append("\"site_name\": \"");
      ss.append(escapeJson(acct.getDisplayName()));
      ss.append("\",");
      ss.append("\"site_url\": \"");
      ss.append(escapeJson(acct.getUrl()));
      ss.append("\",");
      ss.append("\"selected\": \"");
      // selected when no page source accounts are known or the account is one of them
      boolean param = true;
      // The lookup runs at most once per handler instance, and the lock keeps concurrent calls
      // from filling cachedAccounts twice.
      synchronized (this) {
        if (cachedAccounts == null) {
          // Set before the lookup so a failed lookup is not retried on the next account.
          cachedAccounts = new Account[] {};
          try {
            URL url = new URL(request.url);
            HashMap<String, String> params =
                (HashMap<String, String>) RequestHandler.parseQuery(url.getQuery());
            String pageSrc = params.get("page_source");
            // A missing page_source leaves pageSrc null, and decode then throws the
            // NullPointerException caught below.
            pageSrc =
                java.net.URLDecoder.decode(pageSrc, Charset.defaultCharset().name());
            cachedAccounts =
                ((AccountManagerLookup) context.getDatabase()).findAccountsByUrl(pageSrc);
          } catch (UnsupportedEncodingException e) {
          } catch (MalformedURLException e) {
            logger.warn("Invalid url: " + request.url);
          } catch (NullPointerException e) {
            // no page_source
          } catch (ObjectManagerException e) {
            logger.error("Error retrieving accounts", e);
          }
        }
        if (cachedAccounts.length > 0) {
          param = false;
          for (Account c : cachedAccounts) {
            if (c.equals(acct)) {
              param = true;
              break;
            }
          }
        }
      }
      ss.append(param ? 1 : 0);
      ss.append("\"},");
    }
    if (ss.length() > 0) {
      // Drops the trailing comma left by the last entry.
      ss.setLength(ss.length() - 1);
      ss.insert(0, "{\"items\":[");
      ss.append("]}");
      return ss.toString();
    }
    throw new NotFoundException("No accounts");
  }

  /**
   * Escapes only backslash and double quote, with backslashes done first so the added escapes are
   * not doubled; null becomes "null".
   */
  private static String escapeJson(Object value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
