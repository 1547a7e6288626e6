/*
 * Holds the header names filtered during cache lookup and a per-session account limit, where 0
 * means unlimited. validate lowercases the header names in place, so callers see them normalized
 * only after it has run.
 */
package com.velledex.common.config;

import com.velledex.web.http.HttpHeaders.HttpHeaderType;

/**
 * The <code>CacheLookupConfig</code> class is a bean containing configuration parameters for looking up a request in
 * a cache.
 */
public class CacheLookupConfig implements MoboConfigBase {
	private static final long serialVersionUID = -7849806664191771515L;

	/**
	 * HttpHeaderType names are taken exactly as toString() gives them; the two literal names are
	 * already lower case. setFilteredHeaders stores the caller's array reference, so validate
	 * rewrites that same array.
	 */
	private String[] _filteredHeaders = { HttpHeaderType.USER_AGENT.toString(), HttpHeaderType.HOST.toString(), HttpHeaderType.CONNECTION.toString(),
			HttpHeaderType.KEEP_ALIVE.toString(), HttpHeaderType.PROXY_AUTHENTICATE.toString(), HttpHeaderType.PROXY_AUTHORIZATION.toString(),
			HttpHeaderType.TE.toString(), HttpHeaderType.TRAILERS.toString(), HttpHeaderType.TRANSFER_ENCODING.toString(), HttpHeaderType.UPGRADE.toString(),
			HttpHeaderType.CACHE_CONTROL.toString(), HttpHeaderType.COOKIE.toString(), HttpHeaderType.DATE.toString(),
			HttpHeaderType.REFERER.toString(), HttpHeaderType.IF_MODIFIED_SINCE.toString(), HttpHeaderType.IF_NONE_MATCH.toString(),
			HttpHeaderType.TRANSLATE.toString(), HttpHeaderType.WWW_AUTHENTICATE.toString(), HttpHeaderType.AUTHORIZATION.toString(),
			HttpHeaderType.X_OFFICE_VERSION.toString(), HttpHeaderType.DNT.toString(),
			// X-Requested-With
			"x-requested-with",
			"cookie2" };
	private int maxSessionAccounts = 0;

	public CacheLookupConfig() {
	}

	public String[] getFilteredHeaders() {
		return this._filteredHeaders;
	}

	public int getMaxSessionAccounts() {
		return this.maxSessionAccounts;
	}

	/**
	 * Only exactly 0 counts as unlimited. A negative value is neither unlimited nor rejected by
	 * validate.
	 */
	public boolean isUnlimitedSessionAccounts() {
		return this.maxSessionAccounts == 0;
	}

	public void setFilteredHeaders(final String[] filteredHeaders) {
		this._filteredHeaders = filteredHeaders;
	}

	public void setMaxSessionAccounts(final int maximum) {
		this.maxSessionAccounts = maximum;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// A null array is skipped, but a null entry inside it would throw NullPointerException at
		// toLowerCase.
		if (this._filteredHeaders != null) {
			for (int i = 0; i < this._filteredHeaders.length; i++) {
				this._filteredHeaders[i] = this._filteredHeaders[i].toLowerCase();
			}
		}
	}
}
