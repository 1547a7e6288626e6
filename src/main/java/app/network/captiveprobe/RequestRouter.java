/*
 * Hands out handlers for a proxy and decides, for each request, whether it goes straight through
 * or through the cache. handleConnection pairs each accepted socket channel with a pooled or new
 * ClientHandler. selectHandler first refreshes the server quota state, then checks the debug mode,
 * the caching settings and the request's shape, asks the cache engine about the URL through
 * checkInCache, and picks a handler builder from the returned ProxyResponse flags. Every builder
 * takes its PassThroughHandler from obtainHandler, and recycleHandler returns it to the shared
 * pool. Until initCacheEngine sets cacheEngine, every request ends up passed through. disableDcp
 * and isForwardingAllowed share the error streak and the tryDcpEnable flag.
 */
package app.network.captiveprobe;

import com.velledex.cache.InternalUrl;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.DebugMode;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.DataCompressionProxyException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.ProxiedServerException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;

import app.cache.manager.DormancyController;
import app.cache.manager.ResultCallback;
import app.cache.manager.ServiceBundle;
import app.cache.manager.VpnServiceCallbacks;

import app.cache.handler.NameValuePair;
import app.cache.handler.ProxyResponse;
import app.cache.base.AbstractCacheHandler;
import app.cache.request.OpenCacheRequest;

import app.channelserver.ServerConnection;
import app.channelserver.ServerContext;
import app.channelserver.SocketManager;

import app.agent.CacheTuner;
import app.agent.PreferenceStore;

import app.preferences.NetworkPolicy;
import app.preferences.PreferenceService;

import app.util.ChartRenderer;
import app.account.ServiceDescriptor;

import app.util.text.TextBuilders;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Creates client connection handlers and decides how to proxy each request.
 * 
 * Requests are either passed through, served from the cache, validated against the cache or written to the cache.
 */
public class RequestRouter implements RouterListener, CacheMarker, TestMarker {

    /**
     * Constant <code>LOG</code>
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(RequestRouter.class.getSimpleName());
    /**
     * Static, so it is shared by every router. PASSTHROUGH_ONLY bypasses the cache for all
     * requests, while WRITE_TO_CACHE and READ_FROM_CACHE override the cache-flag decision in
     * selectHandler.
     */
    public static DebugMode debugMode = DebugMode.NORMAL;

	public final ProxyContext proxyContext;
	public final SocketManager proxyConfig;
	public final DormancyController quotaStore;
	public final PreferenceStore pageRequestHelper;

	public final CacheTuner cacheContext;
	public final PreferenceService prefs;
    public final NetworkPolicy ruleSet;
    public ServiceBundle hostConfig;
    public final ServiceDescriptor requestLookup;
    public final ResultCallback connectionRules;

	/**
	 * Idle ClientHandlers that handleConnection reuses before creating new ones; it is polled
	 * while holding the queue's own monitor.
	 */
	public final Queue<ClientHandler> connectionHandlerPool = new ConcurrentLinkedQueue<ClientHandler>();
	/**
	 * Idle PassThroughHandlers. obtainHandler polls and recycleHandler adds, both synchronized on
	 * this queue, so the contains-then-add check in recycleHandler cannot interleave with a poll.
	 */
	public final Queue<PassThroughHandler> handlerPool = new ConcurrentLinkedQueue<PassThroughHandler>();
	/**
	 * Filled and drained only while debug logging is enabled, and read only to list the live
	 * handlers in the selectHandler debug line.
	 */
	public final Queue<ProxySession> deployedHandlers = new ConcurrentLinkedQueue<ProxySession>();

	/**
	 * Gives each newly created ClientHandler an increasing id, starting at 1.
	 */
	public final AtomicInteger connectionCounter = new AtomicInteger();
	/**
	 * Counts PassThroughHandlers ever created, not the ones currently pooled or in use.
	 */
	public final AtomicInteger handlerCounter = new AtomicInteger();
	/**
	 * Stays null until initCacheEngine succeeds; selectHandler and obtainHandler both allow for
	 * the null case.
	 */
	public app.cache.handler.ProxyContext cacheEngine;

	/**
	 * Cleared by disableDcp; while set, isForwardingAllowed returns true even when proxyContext
	 * logging is off.
	 */
	public final AtomicBoolean tryDcpEnable = new AtomicBoolean(false);
	/**
	 * Streak of disableDcp calls that were not ProxiedServerExceptions; it is compared with the
	 * configured backoff threshold.
	 */
	public final AtomicLong consecutiveDcpErrors = new AtomicLong(0);
	
	/**
	 * Host names that handleConnection installs as the proxy host when they match the current
	 * proxyContext host name.
	 */
	public final ConcurrentSkipListSet<String> pendingApps = new ConcurrentSkipListSet<String>();

	/**
	 * Hosts added through addAlternateConnectHosts; a host later passed to addBlacklistHosts is
	 * taken out again.
	 */
	public final HashSet<String> whiteList = new HashSet<String>();
	public final HashSet<String> blackList = new HashSet<String>();

	/**
	 * Zero means no backoff end time has been set; disableDcp sets it at most once, under
	 * backoffLock.
	 */
	public long dcpBackoffUntil = 0;
	public final Object backoffLock = new Object();
	
	/**
	 * Recomputed on every selectHandler call from the stored quota; incrementServerBytes deducts
	 * bytes only while it is true.
	 */
	public boolean serverQuotaInEffect = false;
    public AbstractCacheHandler remoteConfig;	
	public final VpnServiceCallbacks handlerConfig;
	public final SessionListener dcpHelper;
	public boolean forwardingAllowed = true;
	
	/**
	 * Constructor.
     *
     * @param proxyConfig a {@link SocketManager} object.
     * @param quotaStore a {@link DormancyController} object.
     * @param proxyContext a {@link ProxyContext} object.
     * @param pageRequestHelper a {@link PreferenceStore} object.
     * @param ruleSet a {@link NetworkPolicy} object.
     * @param dcpHelper a {@link SessionListener} object.
     * @param appInfo a {@link ServiceBundle} object.
     * @param connManager a {@link ServiceDescriptor} object.
     * @param dbManager a {@link ResultCallback} object.
     * @param errorHandler a {@link AbstractCacheHandler} object.
     * @param vpnCallbacks a {@link VpnServiceCallbacks} object.
	 */
    public RequestRouter(SocketManager proxyConfig, DormancyController quotaStore,
            ProxyContext proxyContext, PreferenceStore pageRequestHelper, NetworkPolicy ruleSet,
            SessionListener dcpHelper, ServiceBundle appInfo,
            ServiceDescriptor connManager, ResultCallback dbManager,
            AbstractCacheHandler errorHandler, VpnServiceCallbacks vpnCallbacks) {
		this.proxyContext = proxyContext;
		this.proxyConfig = proxyConfig;
		this.quotaStore = quotaStore;
		this.pageRequestHelper = pageRequestHelper;

		// cacheContext and prefs are pulled from proxyContext rather than passed in, so they hold
		// whatever it returns at construction time.
		this.cacheContext = proxyContext.getStats();
		this.prefs = proxyContext.getDispatcher();
		
		this.ruleSet = ruleSet;
		this.dcpHelper = dcpHelper;
		hostConfig = appInfo;
		requestLookup = connManager;
		connectionRules = dbManager;
		remoteConfig = errorHandler;
		handlerConfig = vpnCallbacks;
	}

	/** {@inheritDoc} */
	@Override
	public ProxyResponse checkInCache(HttpRequest rawRequest) throws Throwable {
		if (LOG.isDebugEnabled()) {
			LOG.debug("checkInCache() BEGIN: ");
		}
		final String uri = rawRequest.getRequestLine().uri;

		if (LOG.isDebugEnabled()) {
			LOG.debug("checkInCache() URI: " + uri);
		}

		URL targetUrl;
		// should only be necessary for proxied browsers (origin-form request targets)
		try {
			if (uri.startsWith("/"))
				throw new MalformedURLException("Not fully qualified URL");

			targetUrl = new URL(uri);
		} catch (MalformedURLException e) {
			// build a full uri
			final String domainName = rawRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
			if (domainName != null) {
				// Rebuilt URLs always use the http scheme; without a Host header targetUrl stays
				// null.
				targetUrl = new URL("http://" + domainName + uri);
			} else {
				targetUrl = null;
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("targetUrl=" + targetUrl);
		}

		// get the host and port
		int port = targetUrl.getPort();
		if (port < 0) {
			port = 80;
		}

		final long connectionHandle = cacheEngine.openHandle(targetUrl.getHost(), port, null, null);

		if (LOG.isDebugEnabled()) {
			LOG.debug("checkInCache() connectionHandle = " + connectionHandle + " URI: " + targetUrl);
		}

		// build OpenCacheRequest for RequestProcessor.processRequest
		final long cacheHandle = cacheEngine.getContext().sequence.getAndIncrement();

		if (LOG.isDebugEnabled()) {
			LOG.debug("checkInCache() cacheHandle = " + cacheHandle + " URI: " + targetUrl);
		}

		// The request carries the full URL, the raw header string and the body. processRequest
		// returns the ProxyResponse whose handled, cacheable and modified flags drive
		// selectHandler.
		final OpenCacheRequest openCacheRequest = new OpenCacheRequest(cacheHandle, connectionHandle,
				targetUrl.toString(), null, null, rawRequest.getHeadersString(), rawRequest.getBody(), 0);

		final ProxyResponse openCacheResponse = cacheEngine.processRequest(openCacheRequest);

		if (LOG.isDebugEnabled()) {
			LOG.debug("END: checkInCache");
		}

		return openCacheResponse;
	}

	/**
	 * Attaches a ResponseProgressObserver to the ResponseObservable when the preference allows it.
	 * 
	 * @param responseObservable The ResponseObservable that interprets the response.
	 * @return The same as the passed in responseObservable.
	 */
	public HttpStreamObserver attachObserver(HttpStreamObserver responseObservable) {
		// The progress observer is added only when ChartRenderer.isBondingEnabled accepts the
		// dispatcher preferences. Returning the argument lets the builders attach and hand on the
		// same object.
		if (ChartRenderer.isBondingEnabled(proxyContext.getDispatcher()))
			responseObservable.addObserver(new ResponseProgressObserver(dcpHelper));
		return responseObservable;
	}

	/**
	 * <p>
	 * disableDcp.
	 * </p>
	 * 
	 * @param exception a {@link DataCompressionProxyException} object.
	 */
	public void disableDcp(final DataCompressionProxyException exception) {
	    // ProxiedServerException failures are ignored completely: no streak increment, no backoff
	    // and tryDcpEnable left as it is.
	    if (exception instanceof ProxiedServerException) return;
	    PreferenceService prefs = this.prefs;
		final DataCompressionProxyForwardingConfig forwardingConfig = proxyContext.getCompressionManager().getDcpConfig(
				proxyContext.getDefaultRoute(), prefs, proxyContext.getProxyConfig());

		final long consecutiveDcpErrors = this.consecutiveDcpErrors.incrementAndGet();
		LOG.debug("Disabling DCP, consecutiveDcpErrors={}", consecutiveDcpErrors);
		// Backoff starts only when the streak strictly exceeds the threshold. For example, with a
		// threshold of 3 the fourth consecutive call is the first to trigger it.
		if (consecutiveDcpErrors > forwardingConfig.getConsecutiveErrorsForBackoff()) {
			if (LOG.isDebugEnabled())
				LOG.debug("Disabling DCP, consecutiveDcpErrors=" + consecutiveDcpErrors);

			synchronized (backoffLock) {
				// Only the first triggering call sets the end time; later calls keep it, so
				// repeated errors do not extend the window.
				if (dcpBackoffUntil == 0) {
					dcpBackoffUntil = System.currentTimeMillis() + forwardingConfig.getForwardingErrorBackoffMS();
				}
			}

			LOG.info("DCP forwarding disabled: streak={} until={}", consecutiveDcpErrors, dcpBackoffUntil);

			// Turns off the proxyContext flag that isForwardingAllowed reads, so once tryDcpEnable
			// is also cleared forwarding is refused.
			proxyContext.setLogging(false);
		}

		// Cleared on every counted error, even below the threshold. isForwardingAllowed then
		// depends only on proxyContext.isLoggingEnabled.
		tryDcpEnable.set(false);

		if (LOG.isDebugEnabled())
			LOG.debug("tryDcpEnable=false");
	}

	/** {@inheritDoc} */
	@Override
	public ServerConnection handleConnection(SocketChannel channel, ServerContext server) {
		
		// The isEmpty check avoids the host name lookup when no apps are pending. A
		// NotFoundException is only logged, and the connection is still handled.
		if (!pendingApps.isEmpty()) {
		    try {
		        final String newApp = proxyContext.getHostName();
		        if (pendingApps.contains(newApp)) {
		            proxyContext.setProxyHost(newApp);
		        }
		    } catch (NotFoundException e) {
		        LOG.info(TextBuilders.newStringBuilder("Unable to detect f/g app: ").append(e.getMessage()).toString());
		    }
		}
		
		
		ClientHandler handler;
		synchronized (connectionHandlerPool) {
    		handler = this.connectionHandlerPool.poll();
		}
		
		if (handler == null) {
			// A new handler takes the next counter value as its id, and this router fills two of
			// its constructor roles.
			handler = new ClientHandler(connectionCounter.incrementAndGet(), proxyContext, this, proxyConfig, this, cacheContext,
					server, handlerConfig);
			if (LOG.isInfoEnabled()) {
				LOG.info("Created: " + handler);
			}
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("Using: " + handler);
			}
		}

		// Reset runs before the channel is attached, so a reused handler carries no state from its
		// previous connection.
		handler.reset();
		handler.clientChannel = channel;
		try {
            // The channel is switched to non-blocking mode; if that fails the stack trace is
            // printed and the handler is still returned.
            channel.configureBlocking(false);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
		// The server's listener is replaced with this handler, so the most recent connection's
		// handler is the one registered.
		proxyContext.getServer().setListener(handler);

		return handler;
	}

	/** {@inheritDoc} */
	@Override
	public ProxySession selectHandler(String host, final HttpRequest rawRequest, final int serverPort) {
	    ProxyResponse openCacheResponse = null;

		// The debug block logs the uncached keys and the created, pooled and deployed handler
		// counts.
		if (LOG.isDebugEnabled() && rawRequest != null) {

			TextBuilders.debugBuilder(
					TextBuilders.newStringBuilder("REQUEST_URL:").append(rawRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST)),
					rawRequest.getRequestLine().path, LOG);
			app.cache.handler.ProxyContext _cacheEngine = cacheEngine;
			LOG.debug("uncached handles: {}", _cacheEngine.getMetrics()._uncachedKeys);

			LOG.debug(TextBuilders
					.newStringBuilder("passHandlers: created (").append(handlerCounter.get()).append(") in Queue (")
					.append(handlerPool.size()).append(")  deployedRequestHandlers: (").append(deployedHandlers.size())
					.append(")  deployed handlers: ")
					.append(Arrays.toString(deployedHandlers.toArray(new ProxySession[0]))).toString());
		}

		long quotaRemaining;
		try {
			// An SQLException counts as zero quota, which switches quota mode off for this
			// request.
			quotaRemaining = proxyContext.getCache().getServerQuotaRemaining();
		} catch (SQLException e1) {
			LOG.warn("Error getting server quota remaining", e1);
			quotaRemaining = 0;
		}

		if (quotaRemaining > 0) {
			LOG.debug("Server quota in effect, quotaRemaining={}", quotaRemaining);
			serverQuotaInEffect = true;
		} else {
			serverQuotaInEffect = false;
		}

		if (serverQuotaInEffect) {
			final PreferenceService prefs = this.prefs;
			final long expirationDate = prefs.getLong(MelvinorPreference.SERVER_QUOTA_EXPIRATION_DATE);
			final long now = System.currentTimeMillis();
			LOG.debug("handleServerQuotaExpiration: expirationDate={} now={}", expirationDate, now);

			// An expiration of 0 means none is set. Once it has passed, the stored expiry and
			// quota are zeroed and the remaining amount goes to setTimeout; for example, expiry
			// 1000, now 1500 and quota 2048 end with both stored values at 0 and setTimeout(2048).
			// serverQuotaInEffect stays true for the rest of this request.
			if (expirationDate != 0 && expirationDate <= now) {
				try {
					final long quotaAtExpiry = proxyContext.getCache().getServerQuotaRemaining();
					prefs.putLong(MelvinorPreference.SERVER_QUOTA_EXPIRATION_DATE, 0);
					proxyContext.getCache().setServerQuota(0);
					proxyContext.setTimeout(quotaAtExpiry);
				} catch (SQLException e) {
					LOG.error("Unable to update server quota", e);
				}
			}
		}

		// This override is checked before the request is inspected at all.
		if (debugMode == DebugMode.PASSTHROUGH_ONLY) {
			return newPassthroughHandler(rawRequest, "DebugMode.PASSTHROUGH_ONLY");
		}

		HttpHeaders oHeaders = null;
		if (rawRequest != null)
			oHeaders = rawRequest.getHeaders();

		// A valid request needs a request line and headers. requestKey joins the Host value and
		// the path, for example "h" + "/img.png" gives "h/img.png"; for invalid requests it stays
		// "".
		final boolean isRequestValid = rawRequest != null && rawRequest.getRequestLine() != null && oHeaders != null;
		String requestKey = "";
		if (isRequestValid) {
			requestKey = oHeaders.getValue(HttpHeaders.HttpHeaderType.HOST) + rawRequest.getRequestLine().path;
		}

		// Create handler to handle the connection or recycle one.
        final app.cache.handler.ProxyContext enableStream = cacheEngine;
        // && binds tighter than ||, so the cache path is taken when the engine exists, its
        // settings allow caching and ruleSet allows the redirect, or when requestKey is one of
        // InternalUrl.ASSETS; anything else passes through.
        if (!(enableStream != null
                && enableStream.getSettings() != null
                && !enableStream.getSettings().cachingDisabled
                && this.ruleSet.allowRedirect(serverPort, host, rawRequest)
                || InternalUrl.ASSETS.contains(requestKey))) {
            return newPassthroughHandler(rawRequest, "Caching disabled");
        }

		if (isRequestValid) {
		    // - Do not cache CONNECT method
		    if (rawRequest.getRequestLine().method.equalsIgnoreCase("CONNECT")) {
		        // CONNECT tunnels and connection upgrades always pass through, even for asset
		        // keys.
		        return newPassthroughHandler(rawRequest, "METHOD_CONNECT");
		    }
		    // - Do not cache upgrade requests.
		    if ("upgrade".equalsIgnoreCase(oHeaders.getValue(HttpHeaders.HttpHeaderType.CONNECTION))) {
		        return newPassthroughHandler(rawRequest, "CONNECTION_UPGRADE");
		    }
				    
			try {
				// A failing lookup is logged and leaves openCacheResponse null, which sends the
				// request through the passthrough branch below.
				openCacheResponse = checkInCache(rawRequest);
			} catch (Throwable e) {
				try {
				// Reading the URI for the message can itself throw NullPointerException, hence the
				// fallback message without it.
				LOG.error("CheckInCache ERROR Failed for URL " + rawRequest.getRequestLine().uri, e); 
				} catch (NullPointerException ne) {
					LOG.error("CheckInCache ERROR failed", e);
				}
			}
			// The conditional headers are removed only after checkInCache captured them through
			// getHeadersString, so the handlers chosen below get the request without them.
			oHeaders.remove(HttpHeaders.HttpHeaderType.IF_NONE_MATCH);
			oHeaders.remove(HttpHeaders.HttpHeaderType.IF_MODIFIED_SINCE);

		} else {
			return newPassthroughHandler(rawRequest, "DEFAULT return");
		}

        if (openCacheResponse == null) {
            return newPassthroughHandler(rawRequest, "openCacheResponse == null");
        }

        // Branch order matters: the MOBO_NO_STORE header takes precedence over the debug modes and
        // over every cache flag.
        if (oHeaders.getValue(HttpHeaders.HttpHeaderType.MOBO_NO_STORE) != null) {
             return newCachedResponseHandler(openCacheResponse, rawRequest, TextBuilders.newStringBuilder("Contains header: ").append(HttpHeaders.HttpHeaderType.MOBO_NO_STORE.toString()).toString());
        } else if (debugMode == DebugMode.WRITE_TO_CACHE) {
            return newWriteToCacheHandler(rawRequest, openCacheResponse);
        } else if (debugMode == DebugMode.READ_FROM_CACHE) {
            if (openCacheResponse.handled) {
                return newServeFromCacheHandler(rawRequest, openCacheResponse);
            } else {
                return newCachedResponseHandler(openCacheResponse, rawRequest, "DebugMode.READ_FROM_CACHE & !CacheResponseExists");
            }
        } else if (openCacheResponse.handled && openCacheResponse.cacheable && !openCacheResponse.modified) {
            if (LOG.isDebugEnabled()) {
                TextBuilders.debugBuilder(
                        TextBuilders.newStringBuilder("Cache HIT Using ServeFromCacheHandler:  cacheHandle: ")
                                .append(Long.toHexString(openCacheResponse.timestamp)).append(" URL: ")
                                .append(rawRequest.getRequestLine().uri + " body file: "), openCacheResponse.contentType, LOG);
            }
            return newServeFromCacheHandler(rawRequest, openCacheResponse);
        } else if (openCacheResponse.handled && openCacheResponse.cacheable && isCacheResponseValid(openCacheResponse)
                && openCacheResponse.modified) {
            if (debugMode == DebugMode.READ_FROM_CACHE) {
                return newCachedResponseHandler(openCacheResponse, rawRequest, "DebugMode.READ_FROM_CACHE & NormalCacheHandler");
            }
            PassThroughHandler handler = obtainHandler("Serve from cache if valid");
            
            // Revalidation case: ConditionalCacheRequest serves as both response sources and gets
            // the pipeline, reset and validated callbacks bound to the same handler.
            ConditionalCacheRequest manager = new ConditionalCacheRequest(rawRequest, handler, cacheEngine,
                    openCacheResponse, new PipelineCallback(handler), new ResetFlagCallback(handler),
                    new ValidatedCallback(handler));
            attachObserver(manager);
            handler.setResponseSources(openCacheResponse.timestamp, manager, manager);
            return handler;
        } else if (openCacheResponse.cacheable && !isCacheResponseValid(openCacheResponse) && openCacheResponse.modified) {
            if (debugMode == DebugMode.READ_FROM_CACHE) {
                return newCachedResponseHandler(openCacheResponse, rawRequest, "DebugMode.READ_FROM_CACHE & WriteToCacheHandler");
            }
            return newWriteToCacheHandler(rawRequest, openCacheResponse);
        } else { // CacheResponse Exists
            // Every remaining combination, including non-cacheable responses, is forwarded with
            // the response's cache handle attached.
            return newCachedResponseHandler(openCacheResponse, rawRequest, "DEFAULT");
        }
    }

    public PassThroughHandler newCachedResponseHandler(ProxyResponse openCacheResponse, final HttpRequest rawRequest, String debugText) {
        PassThroughHandler handler = obtainHandler(debugText);
        // The cache handle comes from the response's timestamp field; the observer is the first
        // source and the second source is left empty.
        Long cacheHandle = openCacheResponse.timestamp;

        HttpStreamObserver responseObservable = new HttpStreamObserver(
                rawRequest, handler);
        attachObserver(responseObservable);

        handler.setResponseSources(cacheHandle, responseObservable, null);
        return handler;
    }

    public PassThroughHandler newPassthroughHandler(final HttpRequest rawRequest, String debugText) {
        PassThroughHandler handler = obtainHandler(debugText);

        HttpStreamObserver requestObservable = new HttpStreamObserver(
                rawRequest, handler);
        attachObserver(requestObservable);
        // A null cache handle marks this handler as having no cache entry.
        handler.setResponseSources(null, requestObservable, null);
        return handler;
    }

    /**
     * Takes a handler from the pool or creates a new one.
     *
     * @param string text used in the debug log
     */
    public PassThroughHandler obtainHandler(String string) {
        PassThroughHandler handler;
        synchronized (handlerPool) {
            // Polled under the queue's monitor to match the locked add in recycleHandler.
            handler = handlerPool.poll();
        }
        if (handler == null) {
            // While cacheEngine is null the handler gets a null context and a null engine.
            // handlerCounter rises only on creation, not on reuse.
            handler = new PassThroughHandler(proxyConfig, proxyContext,
                    cacheEngine == null ? null : cacheEngine.getContext(),
                    quotaStore, this, this, pageRequestHelper, dcpHelper,
                    hostConfig, requestLookup, cacheEngine, remoteConfig,
                    handlerConfig);
            handlerCounter.incrementAndGet();

            if (LOG.isDebugEnabled()) {
                LOG.debug(string + " Created: " + handler);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug(string + " Reusing: " + handler);
            }
        }

        // Tracked only at debug level, matching the debug-only removal in recycleHandler.
        if (LOG.isDebugEnabled()) {
            deployedHandlers.add(handler);
        }
        return handler;
    }

	public ProxySession newServeFromCacheHandler(final HttpRequest rawRequest, ProxyResponse cacheResponse) {
		final PassThroughHandler handler = obtainHandler("Serve from cache");

		// CacheReader is set as the second source with no first source, so the response is read
		// only from the cache.
		CacheReader cacheReader = new CacheReader(cacheEngine, rawRequest, cacheResponse, new PipelineCallback(
				handler), new ResetFlagCallback(handler));
		handler.setResponseSources(cacheResponse.timestamp, null, cacheReader);
		return handler;
	}

	public ProxySession newWriteToCacheHandler(final HttpRequest rawRequest, final ProxyResponse openCacheResponse) {
		final PassThroughHandler handler = obtainHandler("Write to cache");
		final Long cacheHandle = openCacheResponse.timestamp;

		// CachingRequest gets the response's timestamp as its cache handle, so the fetched
		// response is stored under it.
		CachingRequest forwardObservable = new CachingRequest(rawRequest, handler, cacheEngine,
				openCacheResponse.timestamp);
		attachObserver(forwardObservable);
		handler.setResponseSources(cacheHandle, forwardObservable, null);
		return handler;
	}

    public final boolean isCacheResponseValid(ProxyResponse cacheResponse) {
        // The result depends only on the stored source pair. Null gives false; a non-null pair
        // with a value gives true; for example, name "Authorization" with a null value gives true,
        // while null name and null value give false.
        final NameValuePair storedAuthHeader = cacheResponse.source;

        boolean hasValidAuthHeader = false;

        if (storedAuthHeader != null) {
            hasValidAuthHeader = true;

            // without a value the header only counts when it has a name
            if (storedAuthHeader.value == null) {
                hasValidAuthHeader = storedAuthHeader.name != null;
            }
        }

        return hasValidAuthHeader;
    }

	/** {@inheritDoc} */
	@Override
	public void incrementServerBytes(long bytes) {
		LOG.debug("incrementServerBytes: bytes={}", bytes);
		// Deducts bytes only while quota mode is on, as the last selectHandler call decided.
		if (serverQuotaInEffect) {
			try {
				final long quotaRemaining = proxyContext.getCache().getServerQuotaRemaining();
				// Clamped at 0. For example, remaining 500 and bytes 800 give 0, which differs
				// from 500, so the full -800 offset is applied. Zero bytes, or a quota already at
				// 0, skip the update.
				final long quotaAfter = Math.max(0, quotaRemaining - bytes);
				LOG.debug("handleServerQuotaBytes: quotaRemaining={}, quotaAfter={}, bytes={}", quotaRemaining,
						quotaAfter, bytes);
				if (quotaRemaining > 0 && quotaAfter != quotaRemaining) {
					// When offsetServerQuota returns 0, the expiry preference and the stored quota
					// are zeroed and the config is reloaded.
					if (proxyContext.getCache().offsetServerQuota(-bytes) == 0) {
						prefs.putLong(MelvinorPreference.SERVER_QUOTA_EXPIRATION_DATE, 0);
						proxyContext.getCache().setServerQuota(0);
						proxyContext.reloadConfig();
					}
				}
			} catch (SQLException e) {
				LOG.warn("Error updating server quota", e);
			}
		}
	}

	public void initCacheEngine() {
		// The engine is created only once. On failure the error is logged and cacheEngine stays
		// null, so a later call tries again.
		if (cacheEngine == null) {
			try {

                final app.cache.handler.ProxyContext engine = proxyContext.createRecord(null, 1, true, true, MoboPaths.BIN_DIR.toString(), "PROXY");

				this.cacheEngine = engine;
			} catch (FileNotFoundException e) {
				LOG.error("getCacheEngine (FileNotFoundException) error initializing cacheEngine ", e);
			} catch (Throwable e) {
				LOG.error("getCacheEngine error getting cacheEngine", e);
			}

			// - restore pendingReports after CacheEngineSetup

            final PreferenceStore reportStore = pageRequestHelper;
            // Pending reports are fetched whenever cacheEngine was null on entry, even if creating
            // it just failed.
            if(reportStore != null){
                reportStore.getPendingReports();
            }
		}
	}
	
	public final boolean isDcpForwardingEnabled() {
        // Reads the global default from the config singleton rather than any state of this router.
        return MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isForwardingAllowed(int id) {
		   // Allowed when proxyContext logging is on or tryDcpEnable is set; the id is used only
		   // in the log line.
		   boolean isForwardingAllowed = proxyContext.isLoggingEnabled() || tryDcpEnable.get();

	        LOG.debug("isForwardingAllowed: id={}, allowed={}", id, isForwardingAllowed);

	        return isForwardingAllowed;
	}
	
	public final boolean isForwardingCellularOnly() {
	    // The config is fetched again on each call for the default route, so changes to it take
	    // effect at once.
	    final DataCompressionProxyForwardingConfig forwardingConfig = proxyContext.getCompressionManager().getDcpConfig(
	            proxyContext.getDefaultRoute(), prefs, proxyContext.getProxyConfig());
	    return forwardingConfig.isEnableForwardingCellularOnly();
	}

	/**
	 * Returns a handler to the pool.
	 * 
	 * @param proxySession
	 */
	public void recycleHandler(ProxySession proxySession) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Recycling: " + proxySession);
		}

		// Only PassThroughHandlers are pooled. The contains check stops one handler from entering
		// the pool twice, which would let obtainHandler give it to two requests.
		if (proxySession instanceof PassThroughHandler) {
			PassThroughHandler handler = (PassThroughHandler) proxySession;
			synchronized (handlerPool) {
    			if (handlerPool.contains(handler)) {
    				LOG.warn("Handler already recycled: " + handler);
    			} else {
    				handlerPool.add(handler);
    			}
			}
		} else if (proxySession == null) {
			// Null and unknown session types are only logged and never pooled.
			LOG.warn("Tried to recycle NULL handler! ");
		} else {
			LOG.warn(TextBuilders.newStringBuilder("Tried to recycle UNKNOWN handler: ").append(proxySession.getClass().getName()).toString());
		}

		if (LOG.isDebugEnabled()) {
			// The removal runs only at debug level, the same condition under which obtainHandler
			// added the entry.
			if (!deployedHandlers.remove(proxySession)) {
				LOG.debug("Unable to remove handler from deployedRequestHandlers: " + proxySession);
			}
		}
	}

	/**
	 * Passes the white list to the proxy context and logs both lists.
	 */
	public void logWhiteBlackLists() {
		// The white list is what gets passed to setBlockedDomains; the black list is only logged.
		proxyContext.setBlockedDomains(whiteList);
		LOG.warn(TextBuilders.newStringBuilder("White: ").append(whiteList).toString());
		LOG.warn("Black: " + blackList);
	}

	/**
	 * Overwrites existing black list.
	 * 
	 * @param hosts
	 */
	public void addBlacklistHosts(String[] hosts) {
		// Clearing first makes each call replace the black list. hosts must not be null, or the
		// loop throws.
		blackList.clear();
		LOG.warn("Alternate connect blacklist hosts:");

		boolean whiteListChanged = false;
		for (final String host : hosts) {
			LOG.warn(host);
			blackList.add(host);
			// A host that is blacklisted is also dropped from the white list, and the white list
			// is republished only when that actually happened.
			if (whiteList.contains(host)) {
				whiteList.remove(host);
				whiteListChanged = true;
			}
		}

		if (whiteListChanged)
			logWhiteBlackLists();
	}

	/**
	 * @param hosts
	 */
	public void addAlternateConnectHosts(String[] hosts) {
		LOG.warn("Alternate connect hosts:");
		boolean newEntries = false;
		for (final String host : hosts) {
			LOG.warn(host);

			// add returns false for a host already present, so repeated hosts do not trigger
			// republishing. The list is never cleared here, so entries build up across calls.
			if (whiteList.add(host)) {
				newEntries = true;
			}
		}
		if (newEntries)
			logWhiteBlackLists();
	}

}
