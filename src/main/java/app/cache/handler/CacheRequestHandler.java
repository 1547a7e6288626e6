/*
 * Decides for each proxied request whether a stored response can answer it, whether it must be
 * refetched from the server, or whether a configured or canned reply replaces it. handleRequest
 * drives the flow: it applies the cache policy and canned-POST rules, builds a CacheKey, opens the
 * cache file pair, and registers a CacheRequestHandle with the metrics under the response
 * timestamp. It then either handles a miss or judges the freshness of the hit. The helpers check
 * header and body file ages, resolve the max-age override, and test redirects and declared body
 * length. hasNonEmptyBody stores the parsed Content-Length in the contentLength field, and
 * handleRequest reads that field later in the same condition, so an instance carries state between
 * these calls.
 */
package app.cache.handler;

import com.velledex.cache.config.Configuration;
import com.velledex.cache.util.MoboCustomHttpResponse;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.account.LogWriter;
import app.account.LogWriterFactory;
import app.account.config.AccountHelper;
import app.account.match.AccountMatcher;
import app.cache.CacheKey;
import app.cache.config.CacheFilePair;
import app.cache.config.CacheOptions;
import app.cache.config.CacheRequestRegistry;
import app.cache.config.CacheRequestRegistry.CacheRequestHandle;
import app.cache.config.CacheUtils;
import app.cache.config.CannablePostChecker;
import app.cache.config.CacheHeaderUpdater;
import app.cache.config.FileBody;
import app.cache.config.ReloadWindow;
import app.cache.config.RequestCachePolicy;
import app.cache.config.RequestHeaderWriter;
import app.cache.config.ResponseFreshness;
import app.cache.request.OpenCacheRequest;
import app.cache.stats.CacheCounters;
import app.http.headers.UrlMatcher;
import app.preferences.StringUtils;
import app.core.extender.AppExtender;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Request handler that handles caching.
 */
public class CacheRequestHandler extends RequestHandler
{
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheRequestHandler.class
			.getName());

	/** Reports configuration errors */
	public static final LogWriter errorReporter = LogWriterFactory.getLogger(CacheRequestHandler.class);

	// Content-Length of the last checked response
	public Integer contentLength = null;

	/**
	 * Handles the caching and related processing for an open service request.
	 * 
	 * @param appFlow
	 *            Callback to handle continued processing
	 * @param req
	 *            Open request
	 * @param appExtender
	 *            extender
	 */
	public CacheRequestHandler(ProxyContext appFlow, OpenCacheRequest req, AppExtender appExtender)
	{
		super(req, appExtender, appFlow);
	}


	/**
	 * Any 3xx status counts, 304 included; for example 302 and 304 give true, while 200 and 400
	 * give false.
	 */
	public static boolean isRedirect(HttpResponse response)
	{
		int code = response.getStatusLine().getStatusCode();
		return (code >= 300 && code < 400);
	}

	/**
	 * Checks whether the cached response body and header files were written at
	 * about the same time.
	 * 
	 * @return true if not evaluable, e.g. no header file yet, or false if they are
	 * too far apart
	 */
	public static boolean isResponseBodyAndHeaderConsistent(CacheRequestHandle cache, boolean isWebSite)
	{
		// Returns true at once when the age check is turned off for this kind of request;
		// handleRequest always passes true for isWebSite.
		if (!CacheRequestHandle.shouldCheckAgeDifference(isWebSite))
			return true;
		// Only session-backed handles with a file pair and a header file are compared; every other
		// case falls through to the final true.
		if (cache.isSessionBacked())
		{
			CacheFilePair files = cache.cacheFileInfo;
			if (files != null)
			{
				// The header file is the pair's directory field, and its modification time is
				// compared with the body time.
				File headerFile = files.directory;
				if (headerFile != null)
				{
					long bodyLastModified = 0;
					boolean fromHeader = false;
					HttpMessage existingResponse = cache.response;
					if (existingResponse != null)
					{
						// The body time comes first from the stored response's
						// MOBO_RESPONSE_BODY_LAST_MODIFIED header, parsed as a long; an unparsable
						// value is logged and the file time is used instead.
						String val = existingResponse.getHeaders().getValue(
								HttpHeaderType.MOBO_RESPONSE_BODY_LAST_MODIFIED);
						if (val != null)
						{
							try
							{
								CacheRequestRegistry.LOG.debug("Lookupkey=" + cache.lookupKey + " bodyLastModified="
										+ val);
								bodyLastModified = Long.parseLong(val);
								fromHeader = true;
							}
							catch (NumberFormatException exc)
							{
								CacheRequestRegistry.LOG.error("Error parsing header "
										+ HttpHeaderType.MOBO_RESPONSE_BODY_LAST_MODIFIED + " val="
										+ val);
							}
						}
					}
					if (!fromHeader)
					{
						// The fallback reads the handle's data source as a FileBody and takes the
						// modification time of its file.
						bodyLastModified = ((FileBody) cache.dataSource).file.lastModified();
						CacheRequestRegistry.LOG.debug("Lookupkey=" + cache.lookupKey + " bodyLastModified="
								+ bodyLastModified);

					}
					long headerLastModified = cache.cacheFileInfo.directory.lastModified();
					if (logger.isDebugEnabled())
					{
						logger.debug("isResponseBodyAndHeaderConsistent: lookupKey="
								+ cache.lookupKey + " headerLastMod=" + headerLastModified
								+ " bodyLastMod=" + bodyLastModified);
					}
					long threshold = MoboConfigInstance.get().getGlobal()
							.getCachedResponseFilesAgeDifferenceThreshold();
					// For example, header 10000, body 12500 and threshold 2000 give a gap of 2500,
					// so the method returns false and forces a reload; a gap exactly equal to the
					// threshold still counts as consistent.
					if (Math.abs(bodyLastModified - headerLastModified) > threshold)
					{
						logger.warn("Force reload: lookup_key=" + cache.lookupKey + " url="
								+ cache.requestId + " header_last_modified=" + headerLastModified
								+ " body_last_modified=" + bodyLastModified + " age_threshold="
								+ threshold);
						return false;
					}
				}
			}

		}
		return true;
	}

	/**
	 * Checks cache. If cached response can be used, sets it in the request.
	 * 
	 * @param counters
	 *            Cache statistics
	 * @param account
	 *            Account
	 * @param prefs
	 *            Preferences
	 * @return Proxy response object indicating whether caller is to evaluate further.
	 * 
	 * @throws AuthenticationFailedException
	 *             if the account lookup fails
	 * @throws IOException
	 *             on I/O errors
	 */
	@Override
	public ProxyResponse handleRequest(CacheCounters counters, Account account, Preferences prefs)
			throws IOException, AuthenticationFailedException
	{
		// This flag is computed once from the account and the context's enabled state; it later
		// appears as isUp in logs and selects several branches below.
		boolean isStandardAccount = ((AccountManagerLookup) context.getDatabase()).checkAccountFlag(
				account, context.getContext().isEnabled());
		ProxyResponse proxyResponse = new ProxyResponse(getRequest(), isStandardAccount);
		// The policy decides the initial handled flag and supplies a max-age override that
		// getMaxAgeOverride later uses as its fallback.
		RequestCachePolicy policy = new RequestCachePolicy(prefs);
		boolean handled = policy.checkCachePolicy(context.getContext(), account, getRequest()
				.getUrl(), getRequest().getRequest(), getRequest().getRequest().getBodyString());
		proxyResponse.setHandled(handled);
		Long maxAgeOverride = policy.getMaxAgeOverride();
		try
		{
			boolean isCachable = CannablePostChecker.isCannablePost(account, getRequest()
					.getUrl(), getRequest().getRequest(), getRequest().getRequest()
					.getBodyString());
			AppConfig config = AccountHelper.resolveAppConfig(account);
			// Only non-standard accounts with a cannable POST go through the extender, and the
			// configured handler must look like "@name"; for example "@reply" invokes handler
			// "reply". A missing extender, config or handler throws, and the catches at the end
			// return the response as built so far.
			if (!isStandardAccount && isCachable)
			{
				// answer the POST through the configured extender handler
				AppExtender extender = CacheUtils.getAppExtender(account);
				if (extender == null)
					throw new NotFoundException("No AppExtender for acct=" + account);
				WriteRequestConfig.WriteResponseConfig cannedPostConfig = config.getCannedPostConfig(
						getRequest().getUrl(), getRequest().getRequest().toString(), getRequest()
								.getRequest().getBodyString());
				if (cannedPostConfig == null)
					throw new ConfigurationException("Missing WriteResponseConfig for acct: "
							+ account + " url: " + getRequest().getUrl());
				if (cannedPostConfig.getHandler() == null)
					throw new ConfigurationException("No Canned Post response handler for acct="
							+ account);
				if (!cannedPostConfig.getHandler().startsWith("@"))
					throw new ConfigurationException("Unhandled extender: "
							+ cannedPostConfig.getHandler() + " for url=" + getRequest().getUrl());
				cannedPostConfig.getReplacementValues();
				extender.invokeHandler(cannedPostConfig.getHandler().substring(1));
				// the extender call does not return normally
				throw null;
			}
			// When the policy did not handle the request, it is counted as uncachable and an
			// expiration is recorded for the user id. Standard accounts return so the caller can
			// forward the request; other accounts get the canned not-found reply and are marked
			// handled.
			if (!proxyResponse.isHandled())
			{
				counters.uncachables.incrementAndGet();
				context.getContext().recordExpiration(account.getUid());
				if (!isStandardAccount)
				{
					logger.warn("Request not cachable: acct=" + account + " handle="
							+ Long.toHexString(getRequest().getHandle()) + " url="
							+ getRequest().getUrl() + " isUp=" + isStandardAccount);
					AccountMatcher.sendCannedResponse(account, proxyResponse,
							Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
							getRequest().getUrl(), context, prefs);
					proxyResponse.setHandled(true);
				}
				return proxyResponse;
			}
			counters.cachables.incrementAndGet();
			// check cache
			logger.trace("build key...");
			// The key's string form is the path used to open the data and header files in the
			// response cache.
			CacheKey key = new CacheKey(account, getRequest().getUrl(), getRequest()
					.getRequest(), account.getUser(), config);
			String path = key.toString();
			CacheFilePair filePair = CacheEngine.openCacheFile(context.getResponseCache(), account, path,
					getRequest().getUrl());
			File existingFile = filePair.getDataFile();
			// setup file info
			if (existingFile != null)
			{
				proxyResponse.setContentType(filePair.getDataFile().getAbsolutePath());
				// The max age is set only when the data file exists: zero in read-cache-never
				// mode, otherwise the file length.
				if (filePair.getDataFile().exists())
					proxyResponse
							.setMaxAge(CacheEngine.isReadCacheNever(prefs) ? 0 : filePair
									.getDataFile().length());
			}
			FileBody existingBody = new FileBody(filePair.getDataFile());
			// register the cache entry
			int counter = context.getContext().getCounter();
			long timeStamp = proxyResponse.getTimestamp();
			String uniqueId = getRequest().getUrl();
			// Request headers are kept in the handle only while data compression is active;
			// otherwise null is passed.
			String headers = context.getContext().isDataCompressionActive() ? getRequest()
					.getRequest().getHeadersString() : null;

			CacheRequestHandle cache = new CacheRequestHandle(account, key, filePair,
					existingBody, counter, timeStamp, uniqueId, headers);

			// The response timestamp is the key used later by metrics store calls and by
			// finishRequest for this same request.
			context.getMetrics().register(proxyResponse.getTimestamp(), cache);
			RequestHeaderWriter.writeRequestHeaders(getRequest().getHeaders(), cache);

			// determine whether the server has to authenticate the request
			boolean needServerAuth[] = new boolean[]
			{ false };
			// The one-element array serves as an out parameter; evaluateServerAuth sets it, and
			// the freshness decision reads it.
			AccountMatcher.evaluateServerAuth(account, config, getRequest().getCacheInfo(), getRequest().getUrl(),
					true, isStandardAccount, needServerAuth, context.getContext().getStatistics());

			// Resolved before the hit/miss split so the freshness check below can use it.
			Long maxAge = getMaxAgeOverride(config, account, maxAgeOverride, prefs);
			// A handle without a stored response is a cache miss.
			if (cache.getResponse() == null)
			{
				counters.cachableMisses.incrementAndGet();
				// The URL is logged in full only at debug level; otherwise it is cut to 256
				// characters.
				String missMessage = "Cache MISS: acct=" + account + " handle="
						+ Long.toHexString(getRequest().getHandle()) + " key=" + path
						+ " url="
						+ (logger.isDebugEnabled() ? getRequest().getUrl() : StringUtils
								.truncate(getRequest().getUrl(), 256)) + " isUp="
						+ isStandardAccount;
				if (isStandardAccount)
					logger.info(missMessage);
				else
				{
					logger.warn(missMessage);
					logger.warn("Request headers: " + getRequest().getHeaders());
				}
				// With the flag set, the request is marked modified so it goes to the server, and
				// the result is cacheable unless reads are set to never. Without it, the code
				// tries the GET config's not-found response, then the POST config's response for
				// any other method, and finally the canned not-found reply.
				if (((AccountManagerLookup) context.getDatabase()).checkAccountFlag(
						account, false))
				{
					proxyResponse.setModified(true);
					proxyResponse.setCacheable(!CacheEngine.isReadCacheNever(prefs));
				}
				else
				{
					// configured not-found response, else the canned one
					try
					{
						boolean responded = false;
						try
						{
							// A NotFoundException here only means no matching config exists, so
							// responded stays false and the next option is tried.
							if (getRequest().getRequest().getRequestLine().getMethod().equals("GET"))
							{
								HttpResponse response = config
										.getCache()
										.getGetConfig(config.isUrlIgnoreCase(),
												getRequest().getUrl(), getRequest().getHeaders())
										.getNotFoundResponse()
										.getResponse(getRequest().getUrl(),
												getRequest().getRequest(), account.getUid());
								AccountMatcher.sendCustomResponse(account, proxyResponse, response, getRequest()
										.getUrl(), prefs, context.getContext().getCounter(),
										context.getMetrics());
								if (logger.isDebugEnabled())
								{
									logger.debug("Returning custom response: url="
											+ getRequest().getUrl() + " resp=" + response);
								}
								responded = true;
							}
						}
						catch (NotFoundException ignore)
						{
						}
						if (!responded)
						{
							try
							{
								if (!getRequest().getRequest().getRequestLine().getMethod().equals("GET"))
								{
									HttpResponse response = config
											.getCache()
											.getPostConfig(config.isUrlIgnoreCase(),
													getRequest().getUrl(), getRequest().getHeaders(),
													getRequest().getRequest().getBodyString())
											.getNotFoundResponse()
											.getResponse(getRequest().getUrl(),
													getRequest().getRequest(), account.getUid());
									AccountMatcher.sendCustomResponse(account, proxyResponse, response, getRequest()
											.getUrl(), prefs, context.getContext().getCounter(),
											context.getMetrics());
									if (logger.isDebugEnabled())
									{
										logger.debug("Returning custom response: url="
												+ getRequest().getUrl() + " resp=" + response);
									}
									responded = true;
								}
							}
							catch (NotFoundException ignore)
							{
							}
						}
						// Reached when neither config produced a response, for example a GET with
						// no GET config entry.
						if (!responded)
							AccountMatcher.sendCannedResponse(account, proxyResponse,
									Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
									getRequest().getUrl(), context, prefs);
					}
					catch (ParseException exc)
					{
						// A response that cannot be built from its config falls back to the canned
						// not-found reply.
						logger.error("Error constructing response: url=" + getRequest().getUrl(),
								exc);
						AccountMatcher.sendCannedResponse(account, proxyResponse,
								Configuration.CannedResponse.CANNED_RESPONSE_NOTFOUND,
								getRequest().getUrl(), context, prefs);
					}
				}
			}
			else
			{
				if (MoboConfigInstance.get().getGlobal().isReturnCachedHeaders())
				{
					HttpResponse cachedResponse = cache.getResponse();
					// Logs the stored headers only when the global setting asks for cached headers
					// to be returned.
					proxyResponse.logResponseHeaders(cachedResponse);
				}

				proxyResponse.setCacheable(!CacheEngine.isReadCacheNever(prefs));

				CacheOptions cacheOptions = new CacheOptions(getRequest()
						.getCacheOptionFlags());
				// check if must refresh
				ReloadWindow reload = context.getRequestCache();
				// The reload window must be configured from the request's cache options before
				// isInReloadWindow is queried below.
				reload.configure(cacheOptions, config);
				// A reload is forced for standard accounts sent with no-store or inside the reload
				// window, and for every account in read-cache-never mode.
				if ((isStandardAccount
						&& (cacheOptions.isNoStore() || reload.isInReloadWindow()))
						|| CacheEngine.isReadCacheNever(prefs))
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Force reload: " + getRequest().getUrl() + " isUp="
								+ isStandardAccount + " getForceReload="
								+ cacheOptions.isNoStore() + " measure-only mode="
								+ CacheEngine.isReadCacheNever(prefs) + " inReloadWindow="
								+ reload.isInReloadWindow());
					}
					proxyResponse.setModified(true);
				}
				else if (prefs.getReadCacheMode() == Preferences.CacheFreshnessOptions.ALWAYS_FRESH
						|| (!isStandardAccount && prefs.isSIPenabled()))
				{
					// In ALWAYS_FRESH mode, or for non-standard accounts with SIP enabled, the
					// stored copy is served without any freshness check and counted as forced.
					counters.foundForceCaches.incrementAndGet();
					proxyResponse.setModified(false);
					if (logger.isDebugEnabled())
						logger.debug("needRefresh=false, isUp=" + isStandardAccount
								+ " readCacheMode=" + prefs.getReadCacheMode());
				}
				else
				{
					HttpResponse response = cache.getResponse();
					// Freshness uses the header file's modification time, or 0 when there is no
					// header file.
					ResponseFreshness freshness = new ResponseFreshness(getRequest().getRequest(), response,
							cacheOptions, filePair.getDirectory() == null ? 0 : filePair.getDirectory()
									.lastModified(), account, getRequest().getUrl(), maxAge, config,
							true, context.getContext().getResourceValidator());
					cache.setFreshness(freshness);

					boolean mustRefresh = false;
					boolean needRefresh = false;
					// Stale always requires a refresh. Fresh requires one when server auth is
					// needed and the config forces server auth online, or when a standard account
					// sent no-store or is in the reload window.
					if (freshness.isFresh())
					{
						if (!needServerAuth[0] || !config.isForceServerAuthOnline())
						{
							if (isStandardAccount
									&& (cacheOptions.isNoStore() || reload.isInReloadWindow()))
							{
								mustRefresh = true;
							}
						}
						else
						{
							mustRefresh = true;
						}
					}
					else
					{
						mustRefresh = true;
					}
					if (logger.isDebugEnabled())
						logger.debug("CacheValidation: isFresh=" + freshness.isFresh()
								+ " needServerAuth=" + needServerAuth[0] + " isForceServerAuthOnline="
								+ config.isForceServerAuthOnline());
					// Inconsistent file ages force a refresh before anything else. Otherwise the
					// next condition calls hasNonEmptyBody first, which sets contentLength, and
					// that value is then compared with the max age set from the data file.
					if (!isResponseBodyAndHeaderConsistent(cache, true))
					{
						needRefresh = true;
					}
					else if ((hasNonEmptyBody(response) || freshness.hasValidators() || isRedirectWithinSite(
							account, response))
							&& (!filePair.getDataFile().exists()
									|| (contentLength != null && contentLength != proxyResponse.getMaxAge())))
					{
						// cached body is missing or its length differs from the header
						needRefresh = true;
					}
					else
					{
						// Inside the minimum-fresh window a required refresh is skipped and
						// counted, and needRefresh stays false, so the stored copy is served.
						if (mustRefresh
								&& AccountMatcher.isWithinMinFresh(context.getContext(), account,
										filePair.getDirectory(), freshness, prefs, needServerAuth[0]))
						{
							counters.foundMinFreshes.incrementAndGet();
						}
						else
						{
							// Otherwise the ETag and Last-Modified become the source for the
							// outgoing request, and needRefresh takes the mustRefresh value.
							proxyResponse.setSource(new NameValuePair(freshness.getEtag(), freshness
									.getLastModified()));
							needRefresh = mustRefresh;
						}

						// The hook receives the request, the stored response and the data file;
						// its return value is not assigned here.
						if (needRefresh)
							applyCacheFlag(needRefresh, account, prefs,
									getRequest().getRequest(), cache.getResponse(),
									filePair.getDataFile());
					}

					proxyResponse.setModified(needRefresh);
					if (logger.isDebugEnabled())
					{
						logger.debug("needRefresh = " + needRefresh + " eTag = " + freshness.getEtag()
								+ " lastModifiedDate = " + freshness.getLastModified());
					}
					if (freshness.hasLastModified())
					{
						// The handle is stored in the metrics only when the stored response has a
						// Last-Modified value.
						context.getMetrics().store(proxyResponse.getTimestamp(), cache);
					}
					// The header file is rewritten only when the stored copy is served, a response
					// exists, the handle lacks cache headers, and its header store is present but
					// not current. A parse error is logged and the stored copy is still served.
					if (!needRefresh && cache.getResponse() != null
							&& !CacheUtils.hasCacheHeaders(cache)
							&& cache.getHeaderStore() != null)
					{
						// rewrite the cached header file when its headers are out of date
						if (!cache.getHeaderStore().isCurrent())
						{
							try
							{
								CacheHeaderUpdater updater = new CacheHeaderUpdater(
										filePair.getDirectory(), cache.getHeaderStore().getFile());
								updater.updateCachedHeaders(new MoboCustomHttpResponse(getRequest()
										.getRequest().getRequestLine().getMethod(), cache.getResponse(), cache));
								// now, this header file should be valid and usable
								cache.setHeadersUpdated(true);
								context.getMetrics().store(proxyResponse.getTimestamp(), cache);
							}
							catch (ParseException exc)
							{
								logger.warn("Error parsing headers: " + cache.getResponse().toString(),
										exc);
							}
						}
					}
				}
			}

			// Only requests marked modified finish their metrics record, keyed by the same
			// timestamp used at registration.
			if (proxyResponse.isModified())
			{
				context.finishRequest(proxyResponse.getTimestamp());
			}
			logger.trace("set resp...");
			return proxyResponse;
		}
		catch (ConfigurationException exc)
		{
			// Configuration errors also go to the error reporter. Both catches return the response
			// with whatever handled and modified flags were set before the throw.
			logger.error("OCRH.handleRequest", exc);
			errorReporter.logError(exc.getMessage(), exc);
			return proxyResponse;
		}
		catch (NotFoundException exc)
		{
			logger.error("OCRH.handleRequest", exc);
			return proxyResponse;
		}
	}

	/**
	 * Hook called when a refresh is needed.
	 * 
	 * @return the given refresh flag
	 */
	public final boolean applyCacheFlag(boolean needRefresh, Account account, Preferences prefs,
			HttpRequest request, HttpResponse response, File file)
	{
		// Returns its argument unchanged, and the method is final so subclasses cannot change it.
		return needRefresh;
	}

	/**
	 * @param config
	 *            Config
	 * @param account
	 *            Account
	 * @param maxAge
	 *            Max age to use when no override applies
	 * @param prefs
	 *            Preferences
	 * @return override max age for reading the cache. Returns the given max age for
	 * non-GET requests, missing configs or when the read mode is not intelligently fresh.
	 */
	public final Long getMaxAgeOverride(AppConfig config, Account account, Long maxAge,
			Preferences prefs)
	{
		// Non-GET requests keep the given max age and skip the config lookup.
		if (!this.request.request.getRequestLine().method.equals("GET"))
			return maxAge;
 
			try
			{
				// A NotFoundException from this lookup means no GET config exists, and the given
				// max age is returned.
				CachedRequestConfig getCfg = config.getCache().getGetConfig(
						config.isUrlIgnoreCase(), request.url, request.request.getHeadersString());
				if (getCfg.isClearFreshnessWindow())
				{
					// Clearing the freshness window writes 0 into the expirations for the user id,
					// whatever the read mode is.
					context.getContext().expirations.put(account.getUid(), 0L);
				}
 
				// Apply max age rule only if enabled
				if (prefs.getReadCacheMode() == Preferences.CacheFreshnessOptions.INTELLIGENTLY_FRESH)
				{
					// For example, a policy override of 60 with a configured max age of 300 gives
					// 300 in INTELLIGENTLY_FRESH mode and 60 in any other mode.
					maxAge = getCfg.getMaxAge();
					if (logger.isDebugEnabled())
					{
						logger.debug("Max-age override configured: request=" + request.url
								+ " maxAgeOverride=" + maxAge.longValue());
					}
				}
			}
			catch (NotFoundException ignore)
			{
			}
 
			return maxAge;
 
	}

	/**
	 * @param account
	 *            Account
	 * @param response
	 *            Response
	 * @return If the current URL is for the same site as the newly-specified URL.
	 */
	public final boolean isRedirectWithinSite(Account account, HttpResponse response)
	{
		// Only 3xx responses with a Location header can count as same-site redirects.
		if (isRedirect(response))
		{
			String location = response.getHeaders().getValue(HttpHeaderType.LOCATION);
			if (location != null)
			{
				// Tolerate partial URL in location header
				try
				{
					// A relative Location such as "/login" fails this parse and is then resolved
					// against the request URL's scheme and host; if that also fails, the answer is
					// false.
					new URL(location);
				}
				catch (java.net.MalformedURLException mue)
				{
					try
					{
						location = new URL(new URL(request.url), location).toString();
					}
					catch (MalformedURLException mue2)
					{
						return false;
					}
				}
				// The request URL and the resolved location are matched against the account's site
				// alias patterns.
				if (UrlMatcher.isSameUrlWithList(request.url, account.getSiteAliasesPatterns(),
						location))
						return true;
			}
		}
		return false;
	}

	public final boolean hasNonEmptyBody(HttpResponse response)
	{
		// contentLength is reset on each call. A missing header makes Integer.valueOf throw
		// NumberFormatException, which leaves contentLength null.
		String len = response.getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH);
		contentLength = null;
		try
		{
			contentLength = Integer.valueOf(len);
		}
		catch (NumberFormatException ignore)
		{
		}
		// For example, "512" on a 200 GET gives true, "0" gives false, and "512" on a 302 or a
		// HEAD request gives false while contentLength still holds 512.
		return len != null && contentLength != null && contentLength != 0
				&& !isRedirect(response) && !request.request.getRequestLine().method.equals("HEAD");
	}

}
