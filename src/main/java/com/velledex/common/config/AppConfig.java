/*
 * Holds one application's proxy settings and answers per-request lookups against them. Most fields
 * are bean properties with defaults. The lookup methods take a host, a request path-and-query
 * string and a body, and hand the matching to the nested cache, pending-write and
 * refresh-on-request configurations, passing the shared isUrlIgnoreCase flag to the matchers.
 * Array-based lookups scan in order and return the first match. validate checks the required parts
 * and the host aliases, and isModified compares against a timestamp string that a setLastModified
 * overload must store first.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;

import app.preferences.Assertions;
import app.http.headers.HostPattern;

import java.io.Serializable;
import java.text.ParseException;
import java.util.regex.Matcher;

/**
 * The array setters for pending writes, refresh rules and whitelisted verbs store copies, and
 * getWhitelistedVerbs hands out a copy, so caller arrays and stored arrays stay separate.
 */
public class AppConfig implements MoboConfigBase
{
	private static final long serialVersionUID = 1324270371654563950L;

	private static final String PREAMBLE = "name";

	private String name;
	private String browser = "IE";
	private String testObj = null;
	private int testInterval = 300;
	private int offlineTestInterval = 10;
	private int testAttempts = 3;
	private int cacheEngineTestInterval = 300;
	/**
	 * Default of 20000.
	 */
	private long testTimeout = 1000*20;
	private String testType = "HTTP";
	private long minFreshTime = 0;
	@Deprecated
	private AppConfigId id = new AppConfigId();
	private AppConfigId configId = new AppConfigId();
	private CrawlConfig sync = new CrawlConfig();
	/**
	 * Empty by default, so validate's alias loop checks nothing until aliases are set.
	 */
	private String[] hostAliases= new String[0];
	private boolean isUrlIgnoreCase = true;
	private boolean includeSubdomains = false;
	private RequestMatcherConfig[] ignorePostBodyDuringLookup;
	private boolean pendingWritesEnabled = true;
	/**
	 * While true, getPendingWritesEnabled can return true without reading pendingWritesEnabled;
	 * setPendingWritesEnabled clears it and nothing sets it back.
	 */
	private boolean pendingWritesEnabledUseDefaultValue = true;
	private WriteRequestConfig[] pendingWrites;
	private CacheConfig cache;
	private boolean isDetectConfig = false;
	private boolean autoRestart = true;
	private RefreshConfig[] refreshOnRequest;
	@Deprecated
	private String lastMod;
	private boolean usernameInLookupKey=false;
	/**
	 * Matched case-sensitively by isWhitelistedVerb; a method in this list is enough on its own to
	 * make isMobolized return true.
	 */
	private String whitelistedVerbs[] = new String[] {
			"GET", "HEAD", "PROPFIND",
			"GETLIB"};
	private boolean isUsernameIgnoreCase = true;
	private boolean forceServerAuthOnline = false;
	private boolean forceServerAuthDuringFreshTime = true;
	private boolean reauthenticateAllRequests = false;
	private boolean namespaceProcessingDisabled = false;
	private boolean allowHostPortInLookupKey = true;
	private boolean allowHostPortInLookupKeySiteRoot = true;

	private ExtenderConfig extender;


	public boolean isAutoRestart()
	{
		return autoRestart;
	}

	public void setAutoRestart(final boolean autoRestart)
	{
		this.autoRestart = autoRestart;
	}




	/**
	 * Carries a single import name, written through setImport and read through getImportName.
	 */
	public static class ExtenderConfig implements Serializable
	{

		private static final long serialVersionUID = -713452593989283248L;
		private String importName;

		/**
		 * @return the importName
		 */
		public String getImportName()
		{
			return this.importName;
		}

		public void setImport(String importName)
		{
			this.importName = importName;
		}
	}





	public AppConfig()
	{
	}

	public String getBrowser()
	{
		return this.browser;
	}


	/**
	 * Unlike the lookup methods, which test cache for null themselves, this getter turns a missing
	 * cache into a NotFoundException naming the app.
	 */
	public CacheConfig getCache() throws NotFoundException
	{
		if (null == this.cache)
		{
			throw new NotFoundException("No cache config defined: " + this.name);
		}
		return this.cache;
	}

	public int getCacheEngineTestInterval()
	{
		return cacheEngineTestInterval;
	}

	public CachePostConfig getCachePostConfig(String host, String proxyPathAndQuery, String body)
			throws NotFoundException
	{
		// Read once into a local, so the null check and the call use the same reference.
		CacheConfig cache = this.cache;
		if(null == cache)
		{
			throw new NotFoundException("No CachedPosts configured");
		}
		return cache.getPostConfig(isUrlIgnoreCase, host, proxyPathAndQuery, body);
	}

	/**
	 * Retrieves the {@link CachedRequestConfig} for the given request.
	 *
	 * @param hostname
	 * @param proxyPathAndQuery
	 * @param body
	 *
	 * @throws ParseException
	 * @throws NotFoundException
	 */
	public CachedRequestConfig getCachedRequestConfig(String hostname, String proxyPathAndQuery, String body)
			throws NotFoundException, ParseException
	{
		// && binds tighter than ||, so this throws when there is no cache, or when the cache has
		// neither GET nor POST entries; one of the two being present is enough to continue.
		if (null == this.cache || null == this.cache.getGets() && null == this.cache.getPosts())
		{
			throw new NotFoundException("No Cache config for app: " + this.name);
		}

		CachedRequestConfig config = null;

		// The path-and-query argument is parsed as request text to read its method; the test below
		// is exact, so "GET" uses the GET lookup while any other method, lower-case "get"
		// included, goes to the POST lookup with the body.
		HttpRequest httpRequest = new HttpRequest(proxyPathAndQuery);

		String method = httpRequest.getRequestLine().method;


		// GET requests use the GET config, all others the POST config
		if(method.equals("GET"))
		{
			config = this.cache.getGetConfig(isUrlIgnoreCase , hostname, proxyPathAndQuery);
		}
		else
		{
			config = this.cache.getPostConfig(isUrlIgnoreCase , hostname, proxyPathAndQuery, body);
		}
		return config;

	}


	public WriteRequestConfig.WriteResponseConfig getCannedPostConfig(String hostname, String proxyPathAndQuery, String body) throws NotFoundException
	{
		// Any NotFoundException in the block, including the one raised for a missing cache, is
		// caught and logged to standard error, so callers get null instead of an exception.
		WriteRequestConfig.WriteResponseConfig config = null;
		try
		{
			if(null == cache)
			{
				throw new NotFoundException("No CachedPosts configured");
			}
			CachePostConfig postConfig = cache.getPostConfig(isUrlIgnoreCase, hostname, proxyPathAndQuery, body);
			config = postConfig.getCannedResponse();
		} catch (NotFoundException e)
		{
			System.err.println("Canned post config not found for: " + hostname);
		}
		return config;
	}

	public AppConfigId getConfigId()
	{
		return this.configId;
	}

	public ExtenderConfig getExtender()
	{
		return this.extender;
	}

	public String[] getHostAliases()
	{
		return this.hostAliases;
	}

	@Deprecated
	public AppConfigId getId()
	{
		return this.id;
	}

	public RequestMatcherConfig[] getIgnorePostBodyDuringLookup()
	{
		return this.ignorePostBodyDuringLookup;
	}

	/**
	 * @return the includeSubdomains
	 */
	public boolean getIncludeSubdomains()
	{
		return this.includeSubdomains;
	}

	public long getMinFreshTime()
	{
		return this.minFreshTime;
	}


	public String getName()
	{
		return this.name;
	}

	public int getOfflineTestInterval()
	{
		return this.offlineTestInterval;
	}

	public WriteRequestConfig[] getPendingWrites()
	{
		return this.pendingWrites;
	}

	public boolean getPendingWritesEnabled()
	{
		// Parses as (Assertions.enabled && useDefault) ? true : pendingWritesEnabled. Example:
		// with Assertions.enabled true and setPendingWritesEnabled never called, the result is
		// true; after setPendingWritesEnabled(false) it is false whatever Assertions.enabled
		// holds.
		return Assertions.enabled && this.pendingWritesEnabledUseDefaultValue ? true : this.pendingWritesEnabled;
	}

    public RefreshConfig getRefreshConfig(String method, String proxyPathAndQuery,
                                          String version, byte[] credentials)
        throws ParseException
    {
        // Builds a request from the parts, then delegates to the byte-array overload with values
        // taken from it.
        HttpRequest request =
            new HttpRequest(method, proxyPathAndQuery, version, credentials);
        return getRefreshConfig(proxyPathAndQuery, request.getHeadersString(),
                                request.getBody());
    }


	public RefreshConfig[] getRefreshOnRequest()
	{
		return refreshOnRequest;
	}


	public WriteRequestConfig.ReplacementValuesConfig[] getReplacementValuesConfig(String hostname, HttpRequest request) throws NotFoundException, ParseException
	{
		// A NotFoundException from the lookup propagates when no cached request config applies;
		// the request's headers string and body string are what the lookup matches against.
		CachedRequestConfig crm = getCachedRequestConfig(hostname, request.getHeadersString(), request.getBodyString());
		WriteRequestConfig.ReplacementValuesConfig[] replacements = crm.getReplacements();
		return replacements;
	}


	public CrawlConfig getSync()
	{
		return this.sync;
	}

	public int getTestAttempts()
	{
		return this.testAttempts;
	}

	public int getTestInterval()
	{
		return this.testInterval;
	}

	public String getTestObj() throws NotFoundException
	{
		// When testObj is unset, detect-config mode falls back to MoboConfigInstance.getName();
		// without that mode the missing value is an error.
		String value = this.testObj;
		if (value == null)
		{
			if (!this.isDetectConfig)
			{
				throw new NotFoundException("No test object specified.");
			}
			value = MoboConfigInstance.getName();
		}
		return value;
	}

	public long getTestTimeout()
	{
		return this.testTimeout;
	}

	public String getTestType() throws NotFoundException
	{
		// testType defaults to "HTTP", so this throws only after setTestType(null).
		if (null == this.testType)
		{
			throw new NotFoundException("No test type set for: " + this.name);
		}
		return this.testType;
	}

	public String[] getWhitelistedVerbs()
	{
		// Returns a copy so callers cannot change the stored verb list.
		return (String[])whitelistedVerbs.clone();
	}

	public WriteRequestConfig getWriteRequestConfig(String hostname, HttpRequest request)
	{
		// Hands the request's headers string and raw body bytes to the three-argument overload.
		return getWriteRequestConfig(hostname, request.getHeadersString(), request.getBody());
	}

	public WriteRequestConfig getWriteRequestConfig(String method, String proxyPathAndQuery, String version, byte[] credentials) throws ParseException
	{
		// With no pending writes configured this returns null before any request is built.
		if( null == this.pendingWrites)
		{
			return null;
		}
		HttpRequest request = new HttpRequest(method, proxyPathAndQuery, version, credentials);
		return getWriteRequestConfig(proxyPathAndQuery, request.getHeadersString(), request.getBody());
	}

	public WriteRequestConfig getWriteRequestConfig(String hostname, String proxyPathAndQuery, byte[] body)
	{
		if( null == this.pendingWrites)
		{
			return null;
		}
		// Body bytes become text only when present; a null body reaches isMatch as null.
		String bodyStr = null;
		if(null != body)
		{
			bodyStr = HttpMessage.bodyToString(body);
		}
		WriteRequestConfig[] writes = getPendingWrites();
	    // The first config in array order that matches wins, so earlier entries shadow later ones.
	    for (WriteRequestConfig config : writes)
	    {
	        if(config.isMatch(isUrlIgnoreCase, hostname, proxyPathAndQuery, bodyStr ))
	        {
	        	return config;
	        }

	    }
		return null;

	}

	public boolean ignorePostBodyDuringLookup(String hostname, String proxyPathAndQuery, String headers, String body)
	{
		// Returns false when no rules are configured.
		if(null == this.ignorePostBodyDuringLookup)
		{
			return false;
		}
		RequestMatcherConfig[] configs = getIgnorePostBodyDuringLookup();
		for (RequestMatcherConfig config : configs)
		{
			// Only the headers string reaches the matcher; the body argument takes no part in the
			// decision.
			if(config.isMatch(isUrlIgnoreCase , hostname, proxyPathAndQuery, headers))
			{
				return true;
			}
		}
		return false;
	}

	public boolean isAllowHostPortInLookupKey()
	{
		return allowHostPortInLookupKey;
	}

	public boolean isAllowHostPortInLookupKeySiteRoot()
	{
		return allowHostPortInLookupKeySiteRoot;
	}


	public boolean isCachedPost(String hostname, String proxyPathAndQuery, String body)
	{
		// Delegates with a null out-array, so only the boolean comes back.
		return isCachedPost(hostname, proxyPathAndQuery, body , null);
	}

	public boolean isCachedPost(String hostname, String proxyPathAndQuery, String body, CachePostConfig[] config)
	{
		try
		{
			CacheConfig cache = this.cache;
			if(null == cache)
			{
				return false;
			}
			CachePostConfig c = cache.getPostConfig(this.isUrlIgnoreCase, hostname, proxyPathAndQuery, body);
			// config is an optional out-parameter: when it has at least one slot, slot 0 receives
			// the matched post config. A missing cache or a NotFoundException yields false and
			// leaves the slot untouched.
			if(null != config && config.length > 0)
			{
				config[0] = c;
			}
			return true;
		} catch (NotFoundException e)
		{
			return false;
		}
	}

	public boolean isCachedPost(String hostname,
                                HttpRequest request,
                                CachePostConfig[] config)
	{
		// Same check with the request's headers string as the path and its body as text.
		return isCachedPost(hostname, request.getHeadersString(), request.getBodyString(), config);
	}

	public boolean isCannedPost(String hostname, String proxyPathAndQuery, String body)
	{
		try
		{
			if(null != cache)
			{
				CachePostConfig postConfig = cache.getPostConfig(isUrlIgnoreCase, hostname, proxyPathAndQuery, body);
				WriteRequestConfig.WriteResponseConfig cannedPostConfig = postConfig.getCannedResponse();
				// A post counts as canned only when its config exists, has a canned response, and
				// that response has a handler; any missing piece gives false.
				if(null != cannedPostConfig && null != cannedPostConfig.getHandler())
				{
					return true;
				}
			}
		}catch (NotFoundException nfe)
		{
			return false;
		}
		return false;
	}

	public boolean isDetectConfig()
	{
		return this.isDetectConfig;
	}

	public boolean isForceServerAuthDuringFreshTime()
	{
		// reauthenticateAllRequests implies both force flags and forceServerAuthOnline implies
		// this one; with the defaults (true, false, false) this returns true.
		return this.forceServerAuthDuringFreshTime || 
			this.forceServerAuthOnline ||
			this.reauthenticateAllRequests;
	}

	public boolean isForceServerAuthOnline()
	{
		return this.forceServerAuthOnline || this.reauthenticateAllRequests;
	}

	public boolean isMobolized(String method, String proxyPathAndQuery, String body)
	{
		// Checks run in this order and the first hit wins: cache rules, pending-write rules,
		// refresh-on-request rules, then the verb whitelist. The method argument is used only by
		// the last check.
		if((null != this.cache) && cache.isMobolized(this.isUrlIgnoreCase, proxyPathAndQuery, body))
		{
			return true;
		}
		if ((null != this.pendingWrites))
		{
			WriteRequestConfig[] pendingWrites = getPendingWrites();
		    for (WriteRequestConfig config : pendingWrites)
		    {
		        if (config.isMatch(true, this.isUrlIgnoreCase, proxyPathAndQuery , body, null))
				{
					return true;
				}

		    }
		}
		if ((null != this.refreshOnRequest))
		{
			RefreshConfig[] refreshOnRequest = getRefreshOnRequest();
		    for (RefreshConfig config : refreshOnRequest)
		    {
		        if (config.isMatch(true, this.isUrlIgnoreCase, proxyPathAndQuery , body, null))
				{
					return true;
				}

		    }
		}
		if (isWhitelistedVerb(method))
		{
			return true;
		}
		return false;
	}

	private boolean isWhitelistedVerb(String method)
	{
		 // Comparison is exact: with the default list "GET" returns true and "get" returns false;
		 // a null method gives false.
		 if (null==method||whitelistedVerbs==null)
		 {
			 return false;
		 }

		 for (String verb : whitelistedVerbs)
		 {
			 if (method.equals(verb))
			 {
				 return true;
			 }
		 }
		 return false;

	}

	public boolean isModified(HttpDate lastmodified)
	{
		// Compares the stored string with the date's toString, the same form
		// setLastModified(HttpDate) stores, so the same date gives false.
		return !(this.lastMod.equals(lastmodified.toString()));
	}

	public boolean isNamespaceProcessingDisabled()
	{
		return namespaceProcessingDisabled;
	}

	public boolean isPageNavigation(String proxyPathAndQuery)
	{
		if(null != this.cache)
		{
			// Without a cache no path counts as page navigation.
			return cache.isPageNavigation(proxyPathAndQuery, this.isUrlIgnoreCase);
		}
		return false;
	}

	public boolean isReauthenticateAllRequests()
	{
		return reauthenticateAllRequests;
	}

	public boolean isUrlIgnoreCase()
	{
		return this.isUrlIgnoreCase;
	}

	public boolean isUsernameIgnoreCase()
	{
		return this.isUsernameIgnoreCase;
	}

	public boolean isUsernameInLookupKey()
	{
		return this.usernameInLookupKey;
	}

	public void setAllowHostPortInLookupKey(boolean allowHostPortInLookupKey)
	{
		this.allowHostPortInLookupKey = allowHostPortInLookupKey;
	}

	public void setAllowHostPortInLookupKeySiteRoot(boolean allowHostPortInLookupKeySiteRoot)
	{
		this.allowHostPortInLookupKeySiteRoot = allowHostPortInLookupKeySiteRoot;
	}

	public void setBrowser(String browser)
	{
		this.browser = browser;
	}

	public void setCache(CacheConfig cache)
	{
		this.cache = cache;
	}

	public void setCacheEngineTestInterval(int cacheEngineTestInverval)
	{
		this.cacheEngineTestInterval = cacheEngineTestInverval;
	}

	public void setConfigId(AppConfigId id)
	{
		this.configId = id;
	}

	/**
	 * @param isDetectConfig
	 *            the isDetectConfig to set
	 */
	public void setDetectConfig(boolean isDetectConfig)
	{
		this.isDetectConfig = isDetectConfig;
	}

	public void setExtender(ExtenderConfig extender)
	{
		this.extender = extender;
	}

	public void setForceServerAuthDuringFreshTime(
			boolean forceServerAuthDuringFreshTime)
	{
		this.forceServerAuthDuringFreshTime = forceServerAuthDuringFreshTime;
	}

	public void setForceServerAuthOnline(boolean forceServerAuthOnline)
	{
		this.forceServerAuthOnline = forceServerAuthOnline;
	}

	public void setHostAliases(String[] hostAliases)
	{
		this.hostAliases = hostAliases;
	}

	@Deprecated
	public void setId(AppConfigId id)
	{
		this.id = id;
	}

	public void setIgnorePostBodyDuringLookup(
			RequestMatcherConfig[] ignorePostBodyDuringLookup)
	{
		this.ignorePostBodyDuringLookup = ignorePostBodyDuringLookup;
	}

	/**
	 * @param includeSubdomains
	 *            the includeSubdomains to set
	 */
	public void setIncludeSubdomains(boolean includeSubdomains)
	{
		this.includeSubdomains = includeSubdomains;
	}
	/**
	 * Stores the string form that isModified(HttpDate) compares against.
	 */
	public void setLastModified(HttpDate lastmodified)
	{
		this.lastMod = lastmodified.toString();
	}


	public void setMinFreshTime(long minFreshTime)
	{
		this.minFreshTime = minFreshTime;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setNamespaceProcessingDisabled(boolean noNamespaces)
	{
		this.namespaceProcessingDisabled = noNamespaces;
	}

	public void setOfflineTestInterval(int offlineTestInterval)
	{
		this.offlineTestInterval = offlineTestInterval;
	}

	public void setPendingWrites(WriteRequestConfig[] pendingWrites)
	{
		// Stores a copy; the argument must be non-null because clone is called on it.
		this.pendingWrites = (WriteRequestConfig[]) pendingWrites.clone();
	}

	public void setPendingWritesEnabled(boolean isPendingWritesEnabled)
	{
		// Any explicit call disables the default path in getPendingWritesEnabled, so the value
		// given here is returned from then on.
		this.pendingWritesEnabledUseDefaultValue = false;
		this.pendingWritesEnabled = isPendingWritesEnabled;
	}

	public void setReauthenticateAllRequests(boolean reauthenticateAllRequests)
	{
		this.reauthenticateAllRequests = reauthenticateAllRequests;
	}

	public void setRefreshOnRequest(RefreshConfig[] freshOnRequest)
	{
		// Stores a copy; the argument must be non-null.
		this.refreshOnRequest = (RefreshConfig[]) freshOnRequest.clone();
	}
	public void setSync(CrawlConfig sync)
	{
		this.sync = sync;
	}

	public void setTestAttempts(int testAttempts)
	{
		this.testAttempts = testAttempts;
	}

	public void setTestInterval(int testInterval)
	{
		this.testInterval = testInterval;
	}

	public void setTestObj(String testObj)
	{
		this.testObj = testObj;
	}
	public void setTestTimeout(long testTimeout)
	{
		this.testTimeout = testTimeout;
	}

	public void setTestType(String testType)
	{
		this.testType = testType;
	}


	public void setUrlIgnoreCase(boolean ignoreUrlCase)
	{
		this.isUrlIgnoreCase=ignoreUrlCase;
	}

	public void setUsernameIgnoreCase(boolean isUsernameIgnoreCase)
	{
		this.isUsernameIgnoreCase = isUsernameIgnoreCase;
	}

	public void setUsernameInLookupKey(boolean usernameInLookupKey)
	{
		this.usernameInLookupKey = usernameInLookupKey;
	}

	public void setWhitelistedVerbs(String[] whitelistedVerbs)
	{
		// Stores a copy; the argument must be non-null.
		this.whitelistedVerbs = (String[])whitelistedVerbs.clone();
	}

	@Override
	public void validate()
	{
		// name and sync are required; the deprecated id, the cache and each pending write are
		// validated only when present.
		if (null == this.name)
		{
			throw new IllegalArgumentException("Name is not set: app=" + this.name);
		}
		if (null != this.id)
		{
			this.id.validate();
		}
		if (null == this.sync)
		{
			throw new IllegalArgumentException("Crawl data is not set: app=" + this.name);
		}
		this.sync.validate();
		if (null != this.cache)
		{
			this.cache.validate();
		}
		// Each alias is accepted in one of two forms: text matching HostPattern.URL_PATTERN whose
		// third group is a valid host, or a bare valid host. A URL-shaped alias with a bad host is
		// rejected without trying the bare-host check. The first bad alias aborts validation with
		// its text and the app name.
		for (String a : this.hostAliases)
    	{
    		Matcher m = HostPattern.URL_PATTERN.matcher(a);
    		boolean match = false;
    		if(m.matches())
    		{
    			String schemeName = m.group(2);
    			String host = m.group(3);
    			if(!HostPattern.isValidHost(host))
    			{
    				match = false;
    			}
    			else
    			{
    				String port = m.group(5);
    				match = true;
    			}
    		}
    		else
    		{
    			match = HostPattern.isValidHost(a);
    		}
    		if(!match)
    		{
    			throw new IllegalArgumentException("Invalid host alias: " + a + " app="
    					+ this.name);
    		}
    	}
		if (null != this.pendingWrites)
		{
			for (WriteRequestConfig c : this.pendingWrites)
			{
				c.validate();
			}
		}
	}

	public boolean isModified(String lastmodified)
	{
		// String form of the check above; pairs with setLastModified(String), and equal strings
		// mean unmodified.
		return !(this.lastMod.equals(lastmodified));
	}

	public void setLastModified(String lastmodified)
	{
		this.lastMod = lastmodified;
	}

	public RefreshConfig getRefreshConfig(String hostname, 
                                          String proxyPathAndQuery,
                                          byte[] body)
	{
		// No refresh rules means no match, so null.
		if( null == this.refreshOnRequest)
		{
			return null;
		}
		String bodyStr = null;
		if(null != body)
		{
			bodyStr = HttpMessage.bodyToString(body);
		}
		RefreshConfig[] configs = getRefreshOnRequest();
	    // Same first-match scan as the pending-write lookup, over the refresh-on-request array.
	    for (RefreshConfig config : configs)
	    {
	        if(config.isMatch(isUrlIgnoreCase, hostname, proxyPathAndQuery, bodyStr ))
	        {
	        	return config;
	        }
	    }
		return null;
	}

	/**
	 * Each constant maps to a display string returned by getName; for example GENERIC gives
	 * "Generic", while name() gives "GENERIC".
	 */
	public enum AppConfigName
	{
		GENERIC ("Generic"),
		MOSS2007 ("MOSS2007"),
		MOSS2010 ("MOSS2010"),
		MOSS2003 ("MOSS2003"),
		MSOPORTAL("MSOPortal"),
		MSOWA("MSOWA"),
		SALESFORCE("Salesforce"),
		MSCRM("MSCRM"),
		GOOGLEMAPS("GoogleMaps"),
		GOOGLEDOCS("GoogleDocs"),
		TECHCRUNCH("TechCrunch"),
		LATIMES("LATimes"),
		NYTIMES("NYTimes"),
		BING("Bing"),
		YMAPS("Ymaps"),
		CSOD ("CSOD"),
		PULSE("Pulse");


		private final String name;

		AppConfigName(String n)
		{
			this.name=n;
		}

		public String getName()
		{
			return this.name;
		}
	}


}
