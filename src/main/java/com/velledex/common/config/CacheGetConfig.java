package com.velledex.common.config;

/**
 * A GET request that may be answered from the cache.
 */
public class CacheGetConfig extends CachedRequestConfig {
	private static final long serialVersionUID = 1L;

	/** Matches the path and headers of a GET; GET rules have no body. */
	public boolean isMatch(boolean caseInsensitive, String path, String headers) {
		return isMatch(false, caseInsensitive, path, headers, null);
	}
}
