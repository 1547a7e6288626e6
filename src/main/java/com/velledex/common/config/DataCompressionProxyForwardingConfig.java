package com.velledex.common.config;

import static com.velledex.utilities.DcpServerRegion.ASIA_PACIFIC;
import static com.velledex.utilities.DcpServerRegion.AUTO;
import static com.velledex.utilities.DcpServerRegion.CA_CENTRAL;
import static com.velledex.utilities.DcpServerRegion.DEV;
import static com.velledex.utilities.DcpServerRegion.EU;
import static com.velledex.utilities.DcpServerRegion.QA;
import static com.velledex.utilities.DcpServerRegion.US;
import static com.velledex.utilities.DcpServerRegion.US_EAST;
import static com.velledex.utilities.DcpServerRegion.US_WEST;
import static com.velledex.web.http.HttpHeaders.HttpHeaderType.CHROME_PROXY;
import static com.velledex.web.http.HttpHeaders.HttpHeaderType.COOKIE;
import static com.velledex.web.http.HttpHeaders.HttpHeaderType.MOBO_PROXY_AUTHORIZATION;
import static com.velledex.web.http.HttpHeaders.HttpHeaderType.USER_AGENT;

import com.velledex.utilities.DcpServerRegion;
import com.velledex.web.http.HttpRequest;

import app.net.subnet.SubnetMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Forwarding settings for the data compression proxy (DCP): which host and port to use, auth
 * headers to add, and which requests, apps and addresses skip the proxy. The copy constructor
 * gives an independent copy of the hostname maps and arrays.
 */
public class DataCompressionProxyForwardingConfig implements com.velledex.common.config.MoboConfigBase {

	// Here is our serialVersionUID:
	private static final long serialVersionUID = -2737279692994673893L;

	/**
	 * Default bypass address prefix.
	 */
	private static final String[] LOCAL_PROXY_BYPASS_CIDRS = { "127.0.0.0/8", "10.0.0.0/8", "172.16.0.0/12",
			"192.168.0.0/16" };

	/**
	 * Set of subnets to bypass proxying.
	 */
	private Set<SubnetMatcher> proxyBypassSubnets;

	/**
	 * Desired Server Region
	 */
	private DcpServerRegion serverRegion = AUTO;

	/**
	 * Forwarding is on by default. Cellular-only and Chrome-Proxy auth start off, and Mobo proxy
	 * auth starts on.
	 */
	private boolean enableForwarding = true;

	private boolean enableForwardingCellularOnly = false;

	private boolean enableProxyAuth = false;

	private boolean enableMoboProxyAuth = true;

	/**
	 * Map of DCP hosts.
	 * <p>
	 * This is keyed by a server region, e.g. "US". If no proxyHostnameMap is
	 * specified, then this is pre-configured.
	 */
	private Map<DcpServerRegion, String> proxyHostnameMap = new HashMap<DcpServerRegion, String>();

	/**
	 * Map of Max DCP hosts.
	 * <p>
	 * This is keyed by a server region, e.g. "US".
	 */
	private Map<DcpServerRegion, String> maxProxyHostnameMap = new HashMap<DcpServerRegion, String>();

	/**
	 * Port number to use for the proxy server
	 */
	private int proxyPort = 80;

	/**
	 * Should the connection be over SSL or not?
	 */
	private boolean useSSL = false;

	/**
	 * Are we asking for to use the DCP Max or not?
	 */
	private boolean isMaxCompression = false;

	/**
	 * The authorization header to use if auth is enabled
	 */
	private String proxyAuthHeader = "ps=PLACEHOLDER_PS, "
			+ "sid=PLACEHOLDER_SID, b=2125, p=114, c=android";

	/**
	 * The proxy authorization header inserted in intercepted HTTP requests when
	 * Mobo proxy auth is enabled.
	 */
	private String moboProxyAuthHeader = "MoboProxy PLACEHOLDER_ACCOUNT_TOKEN";

	/**
	 * The response header that indicates it came through the DCP proxy.
	 */
	private String moboDcpResponseHeader = "x-mobo-proxy";

	/**
	 * Once a DCP error occurs, how long to wait before trying again.
	 */
	private int forwardingErrorBackoffMS = 30000;

	/**
	 * How many DCP requests in a row have to end in error to go to error backoff
	 * state.
	 */
	private int consecutiveErrorsForBackoff = 5;

	/**
	 * Accessibility test timeout in Milliseconds.
	 */
	private int accessibilityTestTimeoutMS = 5000;

	/**
	 * Specifies how often to test DCP accessibility in Milliseconds.
	 */
	private int accessibilityTestIntervalMS = 60000;

	/**
	 * Special user agent to indicate request is DCP test request only.
	 */
	private String dcpTestUserAgent = "mobo-dcp-tester";

	/**
	 * The delay between DCP retries, in Milliseconds.
	 */
	private int testRetryDelayMS = 5000;

	/**
	 * The maximum number of DCP retries.
	 */
	private int testRetryMax = 6;

	/**
	 * Response Status codes that are retriable.
	 */
	private int[] retryableStatusCodes = { 504 };

	/**
	 * Excluded requests.
	 */
	private RequestMatcherConfig[] excludes = new RequestMatcherConfig[0];

	/**
	 * A list of exclude apps that should never be compressed.
	 */
	private String[] excludedApps = { "(?i)org\\.zwanoo\\.android\\.speedtest",
			"(?i)com\\.birdstep\\.android\\.cm", "(?i)com\\.HBO", "(?i)com\\.hbo\\.hbonow",
			"(?i)com\\.nperf\\.tester" };

	/**
	 * Compiled from excludedApps; this is what isExcludedRequest matches against, not the raw
	 * strings.
	 */
	private List<Pattern> excludedAppsRegEx = new ArrayList<Pattern>();

	/**
	 * Null means no retry prompts: the lookup and the bypass-cookie check both return their
	 * defaults.
	 */
	public NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests = null;

	/**
	 * Addresses that should be bypassed by forwarding, added to the bypass subnets
	 * together with the local defaults.
	 */
	private String[] proxyBypass;

	/**
	 * Are we are actively compressing or not?
	 */
	private boolean compressing;

	/**
	 * Initialize this class with defaults.
	 */
	public DataCompressionProxyForwardingConfig() {
		// Set up the initial map entries
		proxyHostnameMap = new HashMap<DcpServerRegion, String>();
		// AUTO and US point to the same host, so choosing either region gives the same proxy.
		proxyHostnameMap.put(AUTO, "dcp.dataproxy.example");
		proxyHostnameMap.put(US_WEST, "dcp-usw.dataproxy.example");
		proxyHostnameMap.put(US_EAST, "dcp-use.dataproxy.example");
		proxyHostnameMap.put(EU, "dcp-eu.dataproxy.example");
		proxyHostnameMap.put(ASIA_PACIFIC, "dcp-ap.dataproxy.example");
		proxyHostnameMap.put(QA, "dcp-qa.dataproxy.example");
		proxyHostnameMap.put(DEV, "dcp-dev.dataproxy.example");
		proxyHostnameMap.put(US, "dcp.dataproxy.example");
		proxyHostnameMap.put(CA_CENTRAL, "dcp-cac.dataproxy.example");

		maxProxyHostnameMap = new HashMap<DcpServerRegion, String>();
		// Max compression has its own host per region. getProxyHostname switches to this map when
		// isMaxCompression is set.
		maxProxyHostnameMap.put(AUTO, "dcp-max.dataproxy.example");
		maxProxyHostnameMap.put(US_WEST, "dcp-max-usw.dataproxy.example");
		maxProxyHostnameMap.put(US_EAST, "dcp-max-use.dataproxy.example");
		maxProxyHostnameMap.put(EU, "dcp-max-eu.dataproxy.example");
		maxProxyHostnameMap.put(ASIA_PACIFIC, "dcp-max-ap.dataproxy.example");
		maxProxyHostnameMap.put(QA, "dcp-max-qa.dataproxy.example");
		maxProxyHostnameMap.put(DEV, "dcp-max-dev.dataproxy.example");
		maxProxyHostnameMap.put(US, "dcp-max.dataproxy.example");
		maxProxyHostnameMap.put(CA_CENTRAL, "dcp-max-cac.dataproxy.example");
	}

	/**
	 * This initializes this config as a copy of the argument.
	 */
	public DataCompressionProxyForwardingConfig(final DataCompressionProxyForwardingConfig source) {
		// Set up the initial map entries
		for (final DcpServerRegion region : source.proxyHostnameMap.keySet()) {
			// These entries go into the maps made by the field initializers, so a later put on
			// either config leaves the other unchanged. The hostname strings themselves are
			// shared.
			this.proxyHostnameMap.put(region, source.proxyHostnameMap.get(region));
		}

		for (final DcpServerRegion region : source.maxProxyHostnameMap.keySet()) {
			this.maxProxyHostnameMap.put(region, source.maxProxyHostnameMap.get(region));
		}

		this.serverRegion = source.getServerRegion();
		this.enableForwarding = source.enableForwarding;
		this.enableProxyAuth = source.enableProxyAuth;
		this.enableMoboProxyAuth = source.enableMoboProxyAuth;
		this.proxyPort = source.proxyPort;
		this.useSSL = source.useSSL;
		this.isMaxCompression = source.isMaxCompression;
		this.enableForwardingCellularOnly = source.enableForwardingCellularOnly;
		this.proxyAuthHeader = source.proxyAuthHeader;
		this.moboProxyAuthHeader = source.moboProxyAuthHeader;
		this.moboDcpResponseHeader = source.moboDcpResponseHeader;
		if (source.proxyBypass != null) {
			this.proxyBypass = new String[source.proxyBypass.length];
			System.arraycopy(source.proxyBypass, 0, this.proxyBypass, 0, source.proxyBypass.length);
		}
		// This must run after proxyBypass is copied above, because it reads proxyBypass. Run
		// earlier, the copy's subnet set would hold only the local default ranges.
		this.initializeProxyBypassSubnets();
		this.forwardingErrorBackoffMS = source.forwardingErrorBackoffMS;
		this.consecutiveErrorsForBackoff = source.consecutiveErrorsForBackoff;
		if (source.excludes != null) {
			this.excludes = new RequestMatcherConfig[source.excludes.length];
			System.arraycopy(source.excludes, 0, this.excludes, 0, source.excludes.length);
		}
		this.accessibilityTestTimeoutMS = source.accessibilityTestTimeoutMS;
		this.accessibilityTestIntervalMS = source.accessibilityTestIntervalMS;
		this.dcpTestUserAgent = source.dcpTestUserAgent;
		this.testRetryDelayMS = source.testRetryDelayMS;
		this.testRetryMax = source.testRetryMax;
		this.retryableStatusCodes = (source.retryableStatusCodes != null) ? source.retryableStatusCodes.clone() : null;
		if (source.excludedApps != null) {
			this.excludedApps = new String[source.excludedApps.length];
			System.arraycopy(source.excludedApps, 0, this.excludedApps, 0, source.excludedApps.length);
		}
		// This must follow the excludedApps copy, because it compiles whatever excludedApps holds
		// at that moment.
		this.createExcludedAppsRegEx();
		if (source.nonSecureRetryRequests != null) {
			this.nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[source.nonSecureRetryRequests.length];
			System.arraycopy(source.nonSecureRetryRequests, 0, this.nonSecureRetryRequests, 0,
					source.nonSecureRetryRequests.length);
		}
		this.compressing = source.compressing;
	}

	private void createExcludedAppsRegEx() {
		this.excludedAppsRegEx.clear();
		if (this.excludedApps != null) {
			for (final String excludedApp : this.excludedApps) {
				try {
					// A pattern that fails to compile is skipped. Every other entry is still
					// compiled and applied.
					this.excludedAppsRegEx.add(Pattern.compile(excludedApp));
				} catch (final Throwable t) {
					// just allow all other ones through in this case
				}
			}
		}
	}

	private boolean isDcpTesterUserAgent(final HttpRequest request) {
		// Returns true if the User-Agent header equals the this.dcpTestUserAgent
		if (request.getHeaders() != null) {
			String userAgent = request.getHeaders().getValue(USER_AGENT);

			if (userAgent == null) {
				userAgent = "";
			}
			// Treating a missing User-Agent as "" lets equals run without a null check. If
			// dcpTestUserAgent is null, this never matches.
			if (userAgent.equals(this.dcpTestUserAgent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a bypass subnet. Invalid entries are ignored.
	 */
	public void addProxyBypassSubnet(final String address) {
		try {
			// proxyBypassSubnets must already exist, which initializeProxyBypassSubnets ensures;
			// otherwise this throws NullPointerException. Malformed CIDR strings are dropped
			// without notice.
			this.proxyBypassSubnets.add(new SubnetMatcher(address));
		} catch (final IllegalArgumentException iae) {
			// Do nothing
		}
	}

	/**
	 * In some cases we want to clean a HttpRequest and remove any possible
	 * proxy-related headers that are on the request. Requests from the DCP tester
	 * user agent are left untouched.
	 * 
	 * @param request the request.
	 * @return The same (mutated) request object for convenience.
	 */
	public HttpRequest cleanNonDcpRequest(final HttpRequest request) {
		if (request != null) {
			final boolean isDCPTesterUserAgent = this.isDcpTesterUserAgent(request);
			if (!isDCPTesterUserAgent) {
				// Both proxy auth headers are removed, so a non-tester request leaves this method
				// with neither. The caller's request object is changed in place.
				request.getHeaders().remove(MOBO_PROXY_AUTHORIZATION);
				request.getHeaders().remove(CHROME_PROXY);
			}
		}
		return request;
	}

	public void debugDump(final Logger LOG) {
		// The string is built only when debug logging is on, so the map dumps cost nothing
		// otherwise.
		if (LOG.isDebugEnabled()) {
			final StringBuilder buf = new StringBuilder(this.toString());
			// This dumps the same map that getProxyHostname would read, so the log matches the
			// host actually used.
			if (this.isMaxCompression) {
				buf.append(" serverRegion=");
				buf.append(this.serverRegion.toString());
				buf.append(" maxProxyHostnameMap keys=");
				buf.append(Arrays.toString(this.maxProxyHostnameMap.keySet().toArray(new DcpServerRegion[0])));
				buf.append(" maxProxyHostnameMap values=");
				buf.append(Arrays.toString(this.maxProxyHostnameMap.values().toArray(new String[0])));
			} else {
				buf.append(" serverRegion=");
				buf.append(this.serverRegion.toString());
				buf.append(" proxyHostnameMap keys=");
				buf.append(Arrays.toString(this.proxyHostnameMap.keySet().toArray(new DcpServerRegion[0])));
				buf.append(" proxyHostnameMap values=");
				buf.append(Arrays.toString(this.proxyHostnameMap.values().toArray(new String[0])));
			}
			LOG.debug(buf.toString());
		}
	}

	/**
	 * @return the accessibilityTestIntervalMS
	 */
	public int getAccessibilityTestIntervalMS() {
		return this.accessibilityTestIntervalMS;
	}

	/**
	 * @return the accessibilityTestTimeoutMS
	 */
	public int getAccessibilityTestTimeoutMS() {
		return this.accessibilityTestTimeoutMS;
	}

	/**
	 * @return the consecutiveErrorsForBackoff
	 */
	public int getConsecutiveErrorsForBackoff() {
		return this.consecutiveErrorsForBackoff;
	}

	/**
	 * @return the dcpTestUserAgent
	 */
	public String getDcpTestUserAgent() {
		return this.dcpTestUserAgent;
	}

	/**
	 * @return the excludedApps
	 */
	public String[] getExcludedApps() {
		return this.excludedApps;
	}

	/**
	 * @return the excludes
	 */
	public RequestMatcherConfig[] getExcludes() {
		return this.excludes;
	}

	/**
	 * @return the forwardingErrorBackoffMS
	 */
	public int getForwardingErrorBackoffMS() {
		return this.forwardingErrorBackoffMS;
	}

	/**
	 * @return the max proxy hostname for the server region
	 */
	public String getMaxProxyHostname() {
		// This ignores isMaxCompression and always reads the max map. It returns null for a region
		// with no entry.
		return this.maxProxyHostnameMap.get(this.serverRegion);
	}

	/**
	 * @return the maxProxyHostnameMap
	 */
	public Map<DcpServerRegion, String> getMaxProxyHostnameMap() {
		return this.maxProxyHostnameMap;
	}

	/**
	 * @return the moboDcpResponseHeader
	 */
	public String getMoboDcpResponseHeader() {
		return this.moboDcpResponseHeader;
	}

	/**
	 * @return the moboProxyAuthHeader
	 */
	public String getMoboProxyAuthHeader() {
		return this.moboProxyAuthHeader;
	}

	/**
	 * Get the retry prompt page if it exists.
	 */
	public NonSecureDCPRetryPromptConfig getNonSecureRetryPromptConfig(final String host, final HttpRequest request) {

		NonSecureDCPRetryPromptConfig retVal = null;

		// Retry prompts are looked up only when SSL is on; otherwise this always returns null. The
		// first config whose getPromptHtmlForRequest gives non-null wins, so array order sets
		// priority.
		if (this.isUseSSL()) {
			if (this.nonSecureRetryRequests != null) {
				for (final NonSecureDCPRetryPromptConfig nsrpc : this.nonSecureRetryRequests) {
					// The returned prompt is used only as a found/not-found test. The config
					// itself is returned, not the prompt.
					final NonSecureDCPRetryPromptHtmlConfig newUrl = nsrpc.getPromptHtmlForRequest(host, request);
					if (newUrl != null) {
						retVal = nsrpc;
						break;
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * @return the nonSecureRetryRequests
	 */
	public NonSecureDCPRetryPromptConfig[] getNonSecureRetryRequests() {
		return this.nonSecureRetryRequests;
	}

	/**
	 * @return the proxyAuthHeader
	 */
	public String getProxyAuthHeader() {
		return this.proxyAuthHeader;
	}

	/**
	 * @return the proxyBypass
	 */
	public String[] getProxyBypass() {
		return this.proxyBypass;
	}

	/**
	 * @return the proxyHostname
	 */
	public String getProxyHostname() {
		// Max compression chooses the map, and serverRegion chooses the host. This returns null
		// when the chosen map has no entry for the region.
		final Map<?, String> map = (this.isMaxCompression) ? this.maxProxyHostnameMap : this.proxyHostnameMap;
		return map.get(this.serverRegion);
	}

	/**
	 * @return the proxyHostnameMap
	 */
	public Map<DcpServerRegion, String> getProxyHostnameMap() {
		return this.proxyHostnameMap;
	}

	/**
	 * @return the proxyPort
	 */
	public int getProxyPort() {
		return this.proxyPort;
	}

	/**
	 * @return the retryableStatusCodes
	 */
	public int[] getRetryableStatusCodes() {
		return this.retryableStatusCodes;
	}

	/**
	 * @return the serverRegion
	 */
	public DcpServerRegion getServerRegion() {
		return this.serverRegion;
	}

	/**
	 * @return the testRetryDelayMS
	 */
	public int getTestRetryDelayMS() {
		return this.testRetryDelayMS;
	}

	/**
	 * @return the testRetryMax
	 */
	public int getTestRetryMax() {
		return this.testRetryMax;
	}

	/**
	 * Initialize proxy bypass subnets index.
	 */
	public void initializeProxyBypassSubnets() {
		// The set is rebuilt from scratch on each call, so entries dropped from proxyBypass
		// disappear. The four local ranges are always included.
		this.proxyBypassSubnets = new HashSet<SubnetMatcher>();
		for (final String a : LOCAL_PROXY_BYPASS_CIDRS) {
			this.addProxyBypassSubnet(a);
		}

		if (this.proxyBypass != null) {
			for (final String a : this.proxyBypass) {
				this.addProxyBypassSubnet(a);
			}
		}
	}

	/**
	 * @return the isCompressing
	 */
	public boolean isCompressing() {
		return this.compressing;
	}

	/**
	 * @return the enableForwarding
	 */
	public boolean isEnableForwarding() {
		return this.enableForwarding;
	}

	/**
	 * @return the enableForwardingCellularOnly
	 */
	public boolean isEnableForwardingCellularOnly() {
		return this.enableForwardingCellularOnly;
	}

	/**
	 * @return the enableMoboProxyAuth
	 */
	public boolean isEnableMoboProxyAuth() {
		return this.enableMoboProxyAuth;
	}

	/**
	 * @return the enableProxyAuth
	 */
	public boolean isEnableProxyAuth() {
		return this.enableProxyAuth;
	}

	/**
	 * Determines if this is one of the excluded requests.
	 */
	public boolean isExcludedRequest(final String host, final HttpRequest request, final String bundleIdentifier) {

		if (this.excludes != null && request != null) {

			for (final RequestMatcherConfig exclude : this.excludes) {
				// Request excludes are checked before app patterns, and the first match returns
				// right away. Headers and body are passed as strings.
				if (exclude.isMatch(true, host, request.getHeadersString(), request.getBodyString())) {
					return true;
				}
			}
		}

		// A null bundle identifier skips app exclusion entirely.
		if (bundleIdentifier != null) {
			for (final Pattern exclude : this.excludedAppsRegEx) {
				final Matcher matched = exclude.matcher(bundleIdentifier);
				// matches() requires the whole bundle identifier to match, not just a substring.
				// With the default (?i) patterns, "com.hbo.hbonow" and "COM.HBO" both match.
				if (matched.matches()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @return the isMaxCompression
	 */
	public boolean isMaxCompression() {
		return this.isMaxCompression;
	}

	public boolean isProxyBypassAddress(final String e) {
		// Before initializeProxyBypassSubnets has run, no address is treated as bypassed.
		if (this.proxyBypassSubnets != null) {
			for (final SubnetMatcher subnet : this.proxyBypassSubnets) {
				try {
					// If a matcher rejects the address with IllegalArgumentException, that counts
					// as no match for that subnet, and the remaining subnets are still tried.
					if (subnet.matches(e)) {
						return true;
					}
				} catch (final IllegalArgumentException iae) {
					// do nothing
				}
			}
		}
		return false;
	}

	/**
	 * Is the request a retryable status code?
	 */
	public boolean isRetryableStatusCode(final int statusCode) {

		// A null code array means no status is retryable. With the default, only 504 is retryable.
		if (this.retryableStatusCodes != null) {
			for (final int code : this.retryableStatusCodes) {
				if (code == statusCode) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the useSSL
	 */
	public boolean isUseSSL() {
		return this.useSSL;
	}

	public boolean requestHasBypassCookie(final HttpRequest request) {

		boolean retval = false;
		// The request and its headers must be non-null here. Neither is checked before use.
		final String cookies = request.getHeaders().getValue(COOKIE);
		if (cookies != null && this.nonSecureRetryRequests != null) {
			for (final NonSecureDCPRetryPromptConfig p : this.nonSecureRetryRequests) {
				if (p.getPromptHtml() != null && p.getPromptHtml().getBypassCookieName() != null) {
					// This checks for the cookie name anywhere in the raw Cookie header. A name
					// that appears inside another cookie's name or value also counts as present.
					if (cookies.contains(p.getPromptHtml().getBypassCookieName())) {
						retval = true;
						break;
					}
				}
			}
		}
		return retval;
	}

	/**
	 * @param accessibilityTestIntervalMS the accessibilityTestIntervalMS to set
	 */
	public void setAccessibilityTestIntervalMS(final int accessibilityTestIntervalMS) {
		this.accessibilityTestIntervalMS = accessibilityTestIntervalMS;
	}

	/**
	 * @param accessibilityTestTimeoutMS the accessibilityTestTimeoutMS to set
	 */
	public void setAccessibilityTestTimeoutMS(final int accessibilityTestTimeoutMS) {
		this.accessibilityTestTimeoutMS = accessibilityTestTimeoutMS;
	}

	/**
	 * @param compressing the compressing to set
	 */
	public void setCompressing(final boolean compressing) {
		this.compressing = compressing;
	}

	/**
	 * @param consecutiveErrorsForBackoff the consecutiveErrorsForBackoff to set
	 */
	public void setConsecutiveErrorsForBackoff(final int consecutiveErrorsForBackoff) {
		this.consecutiveErrorsForBackoff = consecutiveErrorsForBackoff;
	}

	/**
	 * @param dcpTestUserAgent the dcpTestUserAgent to set
	 */
	public void setDcpTestUserAgent(final String dcpTestUserAgent) {
		this.dcpTestUserAgent = dcpTestUserAgent;
	}

	/**
	 * @param enableForwarding the enableForwarding to set
	 */
	public void setEnableForwarding(final boolean enableForwarding) {
		this.enableForwarding = enableForwarding;
	}

	/**
	 * @param enableForwardingCellularOnly the enableForwardingCellularOnly to set
	 */
	public void setEnableForwardingCellularOnly(final boolean enableForwardingCellularOnly) {
		this.enableForwardingCellularOnly = enableForwardingCellularOnly;
	}

	/**
	 * @param enableMoboProxyAuth the enableMoboProxyAuth to set
	 */
	public void setEnableMoboProxyAuth(final boolean enableMoboProxyAuth) {
		this.enableMoboProxyAuth = enableMoboProxyAuth;
	}

	/**
	 * @param enableProxyAuth the enableProxyAuth to set
	 */
	public void setEnableProxyAuth(final boolean enableProxyAuth) {
		this.enableProxyAuth = enableProxyAuth;
	}

	/**
	 * @param excludedApps the excludedApps to set
	 */
	public void setExcludedApps(final String[] excludedApps) {
		// The compiled patterns are refreshed right away, so isExcludedRequest sees the new list.
		this.excludedApps = excludedApps;
		this.createExcludedAppsRegEx();
	}

	/**
	 * @param excludes the excludes to set
	 */
	public void setExcludes(final RequestMatcherConfig[] excludes) {
		// The array is cloned, so later changes to the caller's array are not seen here. A null
		// argument throws NullPointerException.
		this.excludes = excludes.clone();
	}

	/**
	 * @param forwardingErrorBackoffMS the forwardingErrorBackoffMS to set
	 */
	public void setForwardingErrorBackoffMS(final int forwardingErrorBackoffMS) {
		this.forwardingErrorBackoffMS = forwardingErrorBackoffMS;
	}

	/**
	 * @param isMaxCompression the isMaxCompression to set
	 */
	public void setIsMaxCompression(final boolean isMaxCompression) {
		this.isMaxCompression = isMaxCompression;
	}

	/**
	 * Sets Max DCP Host map, draws String names from configuration.
	 *
	 * @param maxProxyHostnameMap the maxProxyHostnameMap to set
	 */
	public void setMaxProxyHostnameMap(final Map<String, String> maxProxyHostnameMap) {
		for (final String key : maxProxyHostnameMap.keySet()) {
			// DcpServerRegion.valueOf throws IllegalArgumentException for an unknown or wrongly
			// cased name, and entries put before it stay in the map. Keys are merged, so default
			// entries not named here remain.
			this.maxProxyHostnameMap.put(DcpServerRegion.valueOf(key), maxProxyHostnameMap.get(key));
		}
	}

	/**
	 * @param moboDcpResponseHeader the moboDcpResponseHeader to set
	 */
	public void setMoboDcpResponseHeader(final String moboDcpResponseHeader) {
		this.moboDcpResponseHeader = moboDcpResponseHeader;
	}

	/**
	 * @param moboProxyAuthHeader the moboProxyAuthHeader to set
	 */
	public void setMoboProxyAuthHeader(final String moboProxyAuthHeader) {
		this.moboProxyAuthHeader = moboProxyAuthHeader;
	}

	/**
	 * @param nonSecureRetryRequests the nonSecureRetryRequests to set
	 */
	public void setNonSecureRetryRequests(final NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests) {
		this.nonSecureRetryRequests = nonSecureRetryRequests;
	}

	/**
	 * @param proxyAuthHeader the proxyAuthHeader to set
	 */
	public void setProxyAuthHeader(final String proxyAuthHeader) {
		this.proxyAuthHeader = proxyAuthHeader;
	}

	/**
	 * @param proxyBypass the proxyBypass to set
	 */
	public void setProxyBypass(final String[] proxyBypass) {
		this.proxyBypass = proxyBypass;
		// The subnet set is rebuilt immediately, so isProxyBypassAddress reflects the new
		// addresses.
		this.initializeProxyBypassSubnets();
	}

	/**
	 * Sets DCP Host map, draws String names from configuration.
	 *
	 * @param proxyHostnameMap the proxyHostnameMap to set
	 */
	public void setProxyHostnameMap(final Map<String, String> proxyHostnameMap) {
		for (final String key : proxyHostnameMap.keySet()) {
			// Same merge rules as the max map: an unknown region name throws, and default entries
			// not named here are kept.
			this.proxyHostnameMap.put(DcpServerRegion.valueOf(key), proxyHostnameMap.get(key));
		}
	}
	
	/**
	 * Replaces the DCP Host map with the given one.
	 *
	 * @param proxyHostnameMap the proxyHostnameMap to set
	 */
	public void setProxyHostnameMapDirectly(final Map<DcpServerRegion, String> proxyHostnameMap) {
		// The given map is stored by reference, not copied. Later calls to setProxyHostnameMap
		// write into the caller's map.
		this.proxyHostnameMap = proxyHostnameMap;
	}

	/**
	 * @param proxyPort the proxyPort to set
	 */
	public void setProxyPort(final int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @param retryableStatusCodes the retryableStatusCodes to set
	 */
	public void setRetryableStatusCodes(final int[] retryableStatusCodes) {
		this.retryableStatusCodes = retryableStatusCodes;
	}

	/**
	 * Sets the serverRegion. This is used for mapping a string name to one of the
	 * configured DCP Servers.
	 *
	 * @param serverRegion the serverRegion to set
	 */
	public void setServerRegion(final DcpServerRegion serverRegion) {
		this.serverRegion = serverRegion;
	}

	/**
	 * @param testRetryDelayMS the testRetryDelayMS to set
	 */
	public void setTestRetryDelayMS(final int testRetryDelayMS) {
		this.testRetryDelayMS = testRetryDelayMS;
	}

	/**
	 * @param testRetryMax the testRetryMax to set
	 */
	public void setTestRetryMax(final int testRetryMax) {
		this.testRetryMax = testRetryMax;
	}

	/**
	 * @param useSSL the useSSL to set
	 */
	public void setUseSSL(final boolean useSSL) {
		this.useSSL = useSSL;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder("DCPConfig: ");
		buf.append("enableForwarding=").append(this.enableForwarding);
		// This selects the map the same way as getProxyHostname, so the printed host is the one in
		// effect. It prints null if the region has no entry.
		final Map<?, String> map = (this.isMaxCompression) ? this.maxProxyHostnameMap : this.proxyHostnameMap;
		buf.append(" proxyHostname=").append(map.get(this.serverRegion));
		buf.append(" proxyPort=").append(this.proxyPort);
		buf.append(" useSSL=").append(this.useSSL);
		return buf.toString();
	}

	/**
	 * Updates request headers to include Proxy Authentication headers, if
	 * configured.
	 * 
	 * @param request Request to update.
	 * @return Updated request.
	 */
	public HttpRequest updateDcpRequest(final HttpRequest request) {
		// The header is added only when absent, so a value already on the request is kept as is.
		if (this.isEnableMoboProxyAuth() && request.getHeaders().getValue(MOBO_PROXY_AUTHORIZATION) == null) {
			request.getHeaders().setValue(MOBO_PROXY_AUTHORIZATION, this.getMoboProxyAuthHeader());
		}
		// Same rule for the Chrome-Proxy header: an existing value is never overwritten.
		if (this.isEnableProxyAuth() && request.getHeaders().getValue(CHROME_PROXY) == null) {
			request.getHeaders().setValue(CHROME_PROXY, this.getProxyAuthHeader());
		}
		return request;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Validate excludes
		if (this.excludes != null) {
			for (final RequestMatcherConfig e : this.excludes) {
				// An element that throws stops validation, and the subnet and pattern rebuilds
				// below do not run.
				e.validate();
			}
		}

		if (this.nonSecureRetryRequests != null) {
			for (final NonSecureDCPRetryPromptConfig nsrpc : this.nonSecureRetryRequests) {
				nsrpc.validate();
			}
		}

		// Derived state is rebuilt from the current fields, so values set directly by
		// deserialization take effect here.
		this.initializeProxyBypassSubnets();

		// Create/recreate excluded apps pattern.
		this.createExcludedAppsRegEx();

	}
}
