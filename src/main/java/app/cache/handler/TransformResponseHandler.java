package app.cache.handler;

import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;

import app.cache.CacheKey;
import app.cache.config.CacheFilePair;
import app.cache.config.CacheFileProvider;
import app.cache.config.ResponseTransformer;
import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;
import app.core.extender.AppExtender;
import app.util.text.TextBuilders;
import app.account.match.AccountMatcher;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class TransformResponseHandler extends RequestHandler {

  public static RequestHandler createTransformHandler(
      final Account account,
      final AppConfig config,
      final OpenCacheRequest request,
      final ProxyContext context,
      final AppExtender appEx)
          throws NotFoundException, AuthenticationFailedException {

    AccountMatcher.evaluateServerAuth(
            account, config, request.cacheInfo, request.url, true, false,
            null, context.getContext().getStatistics());

    CachedResponseLoader cacheLoader = new CachedResponseLoader(account, config, request);
    // The list is always empty when created, so this factory always throws NotFoundException after
    // the call above.
    List<ResponseTransformer> transforms = new LinkedList<ResponseTransformer>();
    if (transforms.size() == 0) {
      throw new NotFoundException(
              TextBuilders.newStringBuilder("No transforms available for request: ")
                      .append(request.toString())
                      .toString());
    }

    CacheFileProvider provider = context.getResponseCache();
    HttpResponse response;
    // Loads the cached response at most once per loader, so a later caller reuses cachedResponse.
    synchronized (cacheLoader) {
      if (cacheLoader.cachedResponse == null) {
        cacheLoader.cachedResponse = cacheLoader.loadCachedResponse(provider);
      }
      response = cacheLoader.cachedResponse;
    }

    return new TransformResponseHandler(context, request, response, appEx, transforms);
  }

  /**
   * Loads the cached response stored under the cache key built from account, URL, request and
   * config.
   */
  public static class CachedResponseLoader {
    public HttpResponse cachedResponse = null;
    public final Account account;
    public final AppConfig config;
    public final OpenCacheRequest request;

    public CachedResponseLoader(Account account, AppConfig config, OpenCacheRequest request) {
      this.account = account;
      this.config = config;
      this.request = request;
    }

    /**
     * Throws NotFoundException when there is no readable header entry; a missing data file still
     * returns a response without a body.
     */
    public final HttpResponse loadCachedResponse(CacheFileProvider provider)
        throws NotFoundException {
      HttpResponse response = null;
      CacheKey cacheKey = new CacheKey(
              account, request.url, request.request, account.getUser(), config);
      CacheFilePair info =
              CacheEngine.openCacheFile(provider, account, cacheKey.key, request.url);
      if (info.directory != null) {
        try {
          response = new HttpResponse(info.directory);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
          CacheFilePair.logger.warn("Error reading from cache", e);
        }
      }
      if (response != null && info.dataFile != null) {
        // Try to attach data
        BufferedInputStream bis = null;
        try {
          bis = new BufferedInputStream(new FileInputStream(info.dataFile));
          response.setBody(bis);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
          CacheFilePair.logger.warn("Error reading from cache", e);
        } finally {
          if (bis != null) {
            try {
              // The stream is closed as soon as setBody returns, so the body must be read during
              // setBody.
              bis.close();
            } catch (IOException e) {
              CacheFilePair.logger.warn("Error closing stream", e);
            }
            bis = null;
          }
        }
      }
      if (response == null) {
        throw new NotFoundException("No cached response");
      }
      return response;
    }
  }

  public final HttpResponse response;
  public final List<ResponseTransformer> transforms;

  public TransformResponseHandler(
      final ProxyContext context,
      final OpenCacheRequest request,
      final HttpResponse response,
      final AppExtender appEx,
      final List<ResponseTransformer> transforms) {
    super(request, appEx, context);
    this.response = response;
    this.transforms = transforms;
  }

  @Override
  public ProxyResponse handleRequest(
      final CacheCounters counters,
      final Account account,
      final Preferences prefs)
          throws FileNotFoundException, IOException, AuthenticationFailedException {

    ProxyResponse pxRes = null;
    AccountManagerLookup accts = (AccountManagerLookup) context.getDatabase();
    boolean redirect = accts.checkAccountFlag(account, context.getContext().isEnabled());

    pxRes = new ProxyResponse(request, redirect);
    pxRes.handled = true;

    HttpResponse newResponse = response;
    // Transformers run in list order, each one receiving the output of the one before.
    for (ResponseTransformer t : transforms) {
      newResponse = t.transform(newResponse, request);
    }

    AccountMatcher.sendCustomResponse(
        account, pxRes, newResponse, request.url, prefs,
        context.getContext().getCounter(), context.getMetrics());

    return pxRes;
  }
}
