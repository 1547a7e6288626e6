package com.velledex.common.config;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Request-matching rules for caching. Lookups return the first matching entry, so the order inside
 * each array decides which rule wins.
 */
public class CacheConfig implements MoboConfigBase {
	private static final long serialVersionUID = 8314776763138806012L;
	private AccountMatchConfig[] accountMatch;
	private boolean alwaysCommitOnClose = false;
	private CacheLookupConfig cacheLookup;
	private String excludeSetCookies;
	private Pattern excludeSetCookiesPattern;
	private RequestMatcherConfig[] excludes = null;
	private CacheGetConfig[] gets;
	private boolean onlineOfficeCoAuthoring = false;
	private RequestMatcherConfig[] pageNavigations;
	private CachePostConfig[] posts;
	private long reloadExtensionWindowSeconds = 60;

	public CacheConfig() {
	}

	public AccountMatchConfig[] getAccountMatch() {
		return this.accountMatch;
	}

	/**
	 * Returns the first AccountMatchConfig filter which returns true.
	 * 
	 * @param account
	 *            if non-null incoming account
	 * @param url
	 *            request URL
	 * @param headers
	 *            full text of request HTTP headers
	 * @param body
	 *            if non-null request body content
	 * @return <code>AccountMatchConfig</code> which matches this request
	 * @throws NotFoundException
	 *             if no AccountMatchConfig matches this request
	 */
	public AccountMatchConfig getAccountMatchConfig(final Account account, final boolean getWrite, final String url, final String headers, final String body) throws NotFoundException {
		// A null array throws, but an empty array is passed on to getFirstMatch.
		if (this.accountMatch == null) {
			throw new NotFoundException("No config");
		} else {
			return AccountMatchConfig.getFirstMatch(this.accountMatch, account, getWrite, url, headers, body);
		}
	}

	public CacheLookupConfig getCacheLookup() {
		return this.cacheLookup;
	}

	public String getExcludeSetCookies() {
		return this.excludeSetCookies;
	}

	/**
	 * Unlike isRequestExcluded, this getter throws when no excludes are set instead of treating
	 * that as "nothing excluded".
	 */
	public RequestMatcherConfig[] getExcludes() throws NotFoundException {
		if (this.excludes == null) {
			throw new NotFoundException("No excludes configured");
		}

		return this.excludes;
	}

	/**
	 * Returns the first CacheGetConfig which returns true. Only the file part of a well-formed url is matched.
	 * 
	 * @param secure
	 *            true if https, false otherwise
	 * @param url
	 *            request URL
	 * @param headers
	 *            full text of request HTTP headers
	 * @return <code>CacheGetConfig</code> which returns true for this request
	 * @throws NotFoundException
	 *             if no CacheGetConfig returns true for this request
	 */
	public CacheGetConfig getGetConfig(final boolean secure, String url, String headers) throws NotFoundException {
		String path;
		if (this.gets == null) {
			throw new NotFoundException("No GET configs");
		}
		try {
			path = new URL(url).getFile();
		} catch (final MalformedURLException mue) {
			path = url;
		}
		for (final CacheGetConfig fromConfig : this.gets) {
			if (fromConfig.isMatch(secure, path, headers)) {
				return fromConfig;
			}
		}
		throw new NotFoundException(TextBuilders.concatFourStrings("No GET configs match url=", path, " headers=", headers));
	}

	public CacheGetConfig[] getGets() {
		return this.gets;
	}

	public RequestMatcherConfig[] getPageNavigations() {
		return this.pageNavigations;
	}

	/**
	 * Returns the first CachePostConfig which returns true. Only the file part of a well-formed url is matched.
	 * 
	 * @param secure
	 *            true if https, false otherwise
	 * @param url
	 *            request URL
	 * @param headers
	 *            full text of request HTTP headers
	 * @param body
	 *            request body content
	 * @return <code>CachePostConfig</code> which returns true for this request
	 * @throws NotFoundException
	 *             if no CachePostConfig returns true for this request
	 */
	public CachePostConfig getPostConfig(final boolean secure, String url, String headers, String body) throws NotFoundException {
		String path;
		// Parses the URL before the null check, unlike getGetConfig; the result is the same.
		try {
			path = new URL(url).getFile();
		} catch (final MalformedURLException mue) {
			path = url;
		}
		if (this.posts == null) {
			throw new NotFoundException("No POST configs");
		}
		for (final CachePostConfig fromConfig : this.posts) {
			if (fromConfig.isMatch(secure, path, headers, body)) {
				return fromConfig;
			}
		}
		// The body is included in the exception message and may be large.
		throw new NotFoundException(TextBuilders.concatFiveBuilder("No POST configs match url=", path, " headers=", headers, " body=").append(body).toString());
	}

	public CachePostConfig[] getPosts() {
		return this.posts;
	}

	public long getReloadExtensionWindowSeconds() {
		return this.reloadExtensionWindowSeconds;
	}

	public boolean isAlwaysCommitOnClose() {
		return this.alwaysCommitOnClose;
	}

	/**
	 * Returns true if any GET, POST or page-navigation rule matches. Each is passed an extra
	 * leading true, which getGetConfig/getPostConfig do not pass, and headers-only matching with a
	 * null body.
	 */
	public boolean isMobolized(final boolean secure, final String urlOrHost, final String headers) {
		boolean result = false;
		if (this.gets != null) {
			for (final CacheGetConfig fromConfig : this.gets) {
				// The first argument is always true here; secure is passed as the second argument.
				if (fromConfig.isMatch(true, secure, urlOrHost, headers, null)) {
					result = true;
					break;
				}
			}
		}
		if (!result && (this.posts != null)) {
			for (final CachePostConfig fromConfig : this.posts) {
				if (fromConfig.isMatch(true, secure, urlOrHost, headers, null)) {
					result = true;
					break;
				}
			}
		}
		if (!result && (this.pageNavigations != null)) {
			for (final RequestMatcherConfig fromConfig : this.pageNavigations) {
				if (fromConfig.isMatch(true, secure, urlOrHost, headers, null)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean isOnlineOfficeCoAuthoring() {
		return this.onlineOfficeCoAuthoring;
	}

	/**
	 * Matches the URL of this request against the "pageNavigations" vector, if present, and return true if any of these
	 * match.
	 * 
	 * @param urlOrHost
	 *            the request URL or host
	 * @param secure
	 *            true for HTTPS requests, false for HTTP
	 */
	public boolean isPageNavigation(final String urlOrHost, final boolean secure) {
		boolean result = false;

		if (this.pageNavigations != null) {
			for (final RequestMatcherConfig nextConfig : this.pageNavigations) {
				// Matches on URL and security only; headers and body are passed as null.
				if (nextConfig.isMatch(secure, urlOrHost, null, null)) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public boolean isRequestExcluded(final boolean secure, final String urlOrHost, final String headers, String body) {
		if (this.excludes == null) {
			return false;
		} else {
			for (final RequestMatcherConfig fromConfig : this.excludes) {
				if (fromConfig.isMatch(secure, urlOrHost, headers, body)) {
					return true;
				}
			}
			return false;
		}
	}

	public boolean isSetCookieExcluded(final String setCookieValue) {
		// Returns true, meaning excluded, when no pattern is configured. A null cookie value is
		// excluded only when no pattern is set. The whole value must match the pattern, not a
		// substring.
		return (this.excludeSetCookies == null) || ((setCookieValue != null) && this.excludeSetCookiesPattern.matcher(setCookieValue).matches());
	}

	public void setAccountMatch(final AccountMatchConfig[] accountMatch) {
		this.accountMatch = accountMatch;
	}

	public void setAlwaysCommitOnClose(final boolean alwaysCommitOnClose) {
		this.alwaysCommitOnClose = alwaysCommitOnClose;
	}

	public void setCacheLookup(final CacheLookupConfig cacheLookup) {
		this.cacheLookup = cacheLookup;
	}

	/**
	 * Compiles the pattern right away, so the field and the pattern stay in sync. A bad regex
	 * throws PatternSyntaxException here rather than in validate().
	 */
	public void setExcludeSetCookies(final String exclusions) {
		this.excludeSetCookies = exclusions;
		if (exclusions == null) {
			this.excludeSetCookiesPattern = null;
		} else {
			this.excludeSetCookiesPattern = Pattern.compile(exclusions);
		}
	}

	public void setExcludes(final RequestMatcherConfig[] exclusions) {
		this.excludes = exclusions;
	}

	public void setGets(final CacheGetConfig[] fromList) {
		this.gets = fromList;
	}

	public void setOnlineOfficeCoAuthoring(final boolean onlineOfficeCoAuthoring) {
		this.onlineOfficeCoAuthoring = onlineOfficeCoAuthoring;
	}

	public void setPageNavigations(final RequestMatcherConfig[] pageNavigations) {
		this.pageNavigations = pageNavigations;
	}

	public void setPosts(final CachePostConfig[] posts) {
		this.posts = posts;
	}

	public void setReloadExtensionWindowSeconds(final long windowSeconds) {
		this.reloadExtensionWindowSeconds = windowSeconds;
	}

	/**
	 * Checks only gets, posts and cacheLookup. accountMatch, excludes and pageNavigations are not
	 * validated here. Any null element in gets or posts throws NullPointerException.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		if (this.gets != null) {
			for (final CacheGetConfig get : this.gets) {
				// validate each
				get.validate();
			}
		}
		if (this.posts != null) {
			for (final CachePostConfig post : this.posts) {
				// validate each
				post.validate();
			}
		}
		if (this.cacheLookup != null) {
			cacheLookup.validate();
		}
	}
}
