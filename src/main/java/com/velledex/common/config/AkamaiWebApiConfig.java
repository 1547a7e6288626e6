/*
 * Holds request settings for a group of web API calls, keeping one WebApiRequestConfig per call
 * plus a DNS lookup timeout. The constructor fills each entry with its verb, URL and, for most, a
 * shared JSON headers array. The two external IP entries use ProbeUrlRequestConfig, which holds
 * several URLs in place of one and refuses single-URL reads. Callers fetch an entry through its
 * getter and can replace it whole through its setter. Because validate is empty, no value set here
 * is ever checked.
 */
package com.velledex.common.config;

public class AkamaiWebApiConfig implements MoboConfigBase {

	/**
	 * Keeps the inherited verb, credential, header and timeout fields but swaps the single URL for
	 * an array; the inherited url field stays null.
	 */
	public static class ProbeUrlRequestConfig extends WebApiRequestConfig {

		private String[] urls;

		@Override
		public String getUrl() {
			// Throws so that code asking a probe entry for one URL fails at once instead of
			// quietly getting the unused null url.
			throw new IllegalStateException("N/A, use getUrls");
		}

		public String[] getUrls() {
			// Hands back the stored array itself, so a caller writing into it changes this config.
			return this.urls;
		}

		public void setUrls(final String[] urls) {
			// Clones the array, so later edits to the caller's array do not reach this config; a
			// null argument throws NullPointerException from the clone call.
			this.urls = urls.clone();
		}
	}

	/**
	 * Plain holder for one call's settings; the request timeout defaults to 30000 ms, and verb,
	 * url and headers start as null until set.
	 */
	public static class WebApiRequestConfig {
		/**
		 * Username used for the API.
		 */
		private String username = "<api-username>";

		/**
		 * Password used for the API.
		 */
		private String password = "<api-password>";

		/**
		 * HTTP Headers - No Defaults. Headers are determined by the API.
		 */
		private String[] headers;

		/**
		 * Request timeout. Defaults to 30seconds.
		 */
		private int requestTimeoutMS = 30 * 1000;

		/**
		 * Equivalent to the HTTP Request Method (GET, PUT,...) No Defaults.
		 */
		private String verb;

		/**
		 * URL to use for this API. No Defaults.
		 */
		private String url;

		public String[] getHeaders() {
			return this.headers;
		}

		public String getPassword() {
			return this.password;
		}

		public int getRequestTimeoutMS() {
			return this.requestTimeoutMS;
		}

		public String getUrl() {
			return this.url;
		}

		public String getUsername() {
			return this.username;
		}

		public String getVerb() {
			return this.verb;
		}

		public void setHeaders(final String[] headers) {
			// Stores the reference, not a copy, so an array shared between entries stays shared.
			this.headers = headers;
		}

		public void setPassword(final String password) {
			this.password = password;
		}

		public void setRequestTimeoutMS(final int requestTimeoutMS) {
			// Accepts any int, including zero or a negative value; nothing in this class rejects
			// it.
			this.requestTimeoutMS = requestTimeoutMS;
		}

		public void setUrl(final String url) {
			this.url = url;
		}

		public void setUsername(final String username) {
			this.username = username;
		}

		public void setVerb(final String verb) {
			this.verb = verb;
		}
	}

	private WebApiRequestConfig contentBlockedCount = new WebApiRequestConfig();

	private WebApiRequestConfig threatBlockedCount = new WebApiRequestConfig();

	private WebApiRequestConfig protectionLevel = new WebApiRequestConfig();

	private WebApiRequestConfig blockedCategories = new WebApiRequestConfig();

	private WebApiRequestConfig ipTracker = new WebApiRequestConfig();

	private ProbeUrlRequestConfig externalIpAddress = new ProbeUrlRequestConfig();

	private ProbeUrlRequestConfig externalIpv6Address = new ProbeUrlRequestConfig();

	private WebApiRequestConfig translationsFile = new WebApiRequestConfig();

	private WebApiRequestConfig subscriberSafety = new WebApiRequestConfig();

	/**
	 * Timeout for DNS lookups.
	 */
	private long dnsLookupTimeoutMS = 5 * 1000;

	public AkamaiWebApiConfig() {
		// Prime the per API objects

		final String[] headers = { "Content-Type: application/json", "Accept: application/json" };
		this.contentBlockedCount.setVerb("GET");
		// One headers array is passed to six entries (content, threat, protection, categories, IP
		// tracker, subscriber safety), so changing an element through any one entry's getHeaders
		// changes it for all six.
		this.contentBlockedCount.setHeaders(headers);
		this.contentBlockedCount.setUrl(
				"https://cloud.portal.example:7090/series/secure/content/blocks-by-group?view=client&duration=P30D");

		this.threatBlockedCount.setVerb("GET");
		this.threatBlockedCount.setHeaders(headers);
		this.threatBlockedCount.setUrl(
				"https://cloud.portal.example:7090/series/secure/threat/blocks-by-group?view=client&duration=P30D");

		this.protectionLevel.setVerb("GET");
		this.protectionLevel.setHeaders(headers);
		this.protectionLevel.setUrl("https://cloud.portal.example:7090/sb/client/profile/");

		this.blockedCategories.setVerb("GET");
		this.blockedCategories.setHeaders(headers);
		this.blockedCategories.setUrl("https://cloud.portal.example:7090/service/sb/protection/");

		this.ipTracker.setVerb("POST");
		this.ipTracker.setHeaders(headers);
		this.ipTracker.setUrl("https://cloud.portal.example:7080/view-selector");

		this.externalIpAddress.setVerb("GET");
		// Uses setUrls, so the inherited url is never set here; username and password become null
		// and no headers are set, leaving getHeaders null for both probe entries.
		this.externalIpAddress.setUrls(new String[] { "https://ipv4.icanhazip.com/", "http://ipv4.icanhazip.com/" });
		this.externalIpAddress.setUsername(null);
		this.externalIpAddress.setPassword(null);

		this.externalIpv6Address.setVerb("GET");
		this.externalIpv6Address.setUrls(new String[] { "https://ipv6.icanhazip.com/", "http://ipv6.icanhazip.com/" });
		this.externalIpv6Address.setUsername(null);
		this.externalIpv6Address.setPassword(null);

		// Gets no headers and null credentials, unlike the JSON entries above, so its getHeaders
		// returns null.
		this.translationsFile.setVerb("GET");
		this.translationsFile.setUrl("https://cloud.portal.example:7091/secure-business/secureBusiness/app/translations/us_EG.json");
		this.translationsFile.setUsername(null);
		this.translationsFile.setPassword(null);

		this.subscriberSafety.setVerb("GET");
		this.subscriberSafety.setUrl("https://cloud.portal.example:7090/account/client");
		this.subscriberSafety.setHeaders(headers);
	}

	public WebApiRequestConfig getBlockedCategories() {
		return this.blockedCategories;
	}

	public WebApiRequestConfig getContentBlockedCount() {
		return this.contentBlockedCount;
	}

	/**
	 * @return the dnsLookupTimeoutMS
	 */
	public long getDnsLookupTimeoutMS() {
		return this.dnsLookupTimeoutMS;
	}

	/**
	 * @return the externalIpAddress
	 */
	public ProbeUrlRequestConfig getExternalIpAddress() {
		return this.externalIpAddress;
	}

	/**
	 * @return the externalIpv6Address
	 */
	public ProbeUrlRequestConfig getExternalIpv6Address() {
		return this.externalIpv6Address;
	}

	public WebApiRequestConfig getIpTracker() {
		return this.ipTracker;
	}

	public WebApiRequestConfig getProtectionLevel() {
		return this.protectionLevel;
	}

	public WebApiRequestConfig getSubscriberSafety() {
		return this.subscriberSafety;
	}

	public WebApiRequestConfig getThreatBlockedCount() {
		return this.threatBlockedCount;
	}

	public WebApiRequestConfig getTranslationsFile() {
		return this.translationsFile;
	}

	/**
	 * Each entry setter replaces the primed entry object outright, dropping the constructor
	 * defaults; passing null makes the matching getter return null.
	 */
	public void setBlockedCategories(final WebApiRequestConfig blockedCategories) {
		this.blockedCategories = blockedCategories;
	}

	public void setContentBlockedCount(final WebApiRequestConfig contentBlockedCount) {
		this.contentBlockedCount = contentBlockedCount;
	}

	/**
	 * @param dnsLookupTimeoutMS
	 *            the dnsLookupTimeoutMS to set
	 */
	public void setDnsLookupTimeoutMS(final long dnsLookupTimeoutMS) {
		// Timeout in milliseconds, 5000 by default; any long is accepted, zero and negative values
		// included.
		this.dnsLookupTimeoutMS = dnsLookupTimeoutMS;
	}

	/**
	 * @param externalIp4
	 *            the externalIpAddress to set
	 */
	public void setExternalIpAddress(final ProbeUrlRequestConfig externalIp4) {
		this.externalIpAddress = externalIp4;
	}

	/**
	 * @param externalIpv6
	 *            the externalIpv6Address to set
	 */
	public void setExternalIpv6Address(final ProbeUrlRequestConfig externalIpv6) {
		this.externalIpv6Address = externalIpv6;
	}

	public void setIpTracker(final WebApiRequestConfig ipTracker) {
		this.ipTracker = ipTracker;
	}

	public void setProtectionLevel(final WebApiRequestConfig protectionLevel) {
		this.protectionLevel = protectionLevel;
	}

	public void setSubscriberSafety(final WebApiRequestConfig subscriberSafety) {
		this.subscriberSafety = subscriberSafety;
	}

	public void setThreatBlockedCount(final WebApiRequestConfig threatBlockedCount) {
		this.threatBlockedCount = threatBlockedCount;
	}

	public void setTranslationsFile(final WebApiRequestConfig translationsFile) {
		this.translationsFile = translationsFile;
	}

	/**
	 * Empty, so calling it never throws and no entry, URL or timeout is checked.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
	}
}
