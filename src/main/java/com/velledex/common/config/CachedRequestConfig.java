package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.common.config.WriteRequestConfig.WriteResponseConfig;
import com.velledex.web.http.HttpRequest;

import java.text.ParseException;
import java.util.Arrays;

/**
 * A request that may be answered from the cache: how it is matched, how long the answer stays
 * fresh (maxAge seconds; null keeps the response's own), and the replacements that make the cache
 * key of a request (applied to its URI).
 */
public class CachedRequestConfig extends RequestMatcherConfig {
	private static final long serialVersionUID = 1L;
	private Long maxAge;
	private boolean clearFreshnessWindow = false;
	private WriteResponseConfig cannedResponse;
	private ReplacementValuesConfig[] replacements;
	private CacheResponseConfig notFoundResponse;
	private CacheResponseConfig offlineResponse;
	private boolean alwaysCommitOnClose = false;

	/** A copy of the request with the replacements applied to its URI. */
	public HttpRequest apply(final HttpRequest input) throws ParseException {
		final HttpRequest request = new HttpRequest(input);
		if (replacements != null && request.getRequestLine() != null) {
			HttpRequest.RequestLine line = request.getRequestLine();
			String uri = line.uri;
			for (ReplacementValuesConfig replacement : replacements) {
				uri = replacement.apply(uri);
			}
			request.setRequestLine(new HttpRequest.RequestLine(line.method, uri, line.version));
		}
		return request;
	}

	/** Throws NotFoundException when no max-age is configured, so the response's own applies. */
	public Long getMaxAge() throws NotFoundException {
		if (maxAge == null) throw new NotFoundException("No max-age configured");
		return maxAge;
	}
	public void setMaxAge(Long maxAge) { this.maxAge = maxAge; }
	public boolean isClearFreshnessWindow() { return clearFreshnessWindow; }
	public void setClearFreshnessWindow(boolean clearFreshnessWindow) { this.clearFreshnessWindow = clearFreshnessWindow; }
	public WriteResponseConfig getCannedResponse() { return cannedResponse; }
	public void setCannedResponse(WriteResponseConfig cannedResponse) { this.cannedResponse = cannedResponse; }
	public ReplacementValuesConfig[] getReplacements() { return replacements; }
	/** The answer given when nothing is cached for a matching request. */
	public CacheResponseConfig getNotFoundResponse() { return notFoundResponse; }
	public void setNotFoundResponse(CacheResponseConfig notFoundResponse) { this.notFoundResponse = notFoundResponse; }
	/** The answer given for a matching request while the site is offline; null when none is set. */
	public CacheResponseConfig getOfflineResponse() { return offlineResponse; }
	public void setOfflineResponse(CacheResponseConfig offlineResponse) { this.offlineResponse = offlineResponse; }
	public boolean isAlwaysCommitOnClose() { return alwaysCommitOnClose; }
	public void setAlwaysCommitOnClose(boolean alwaysCommitOnClose) { this.alwaysCommitOnClose = alwaysCommitOnClose; }

	/** The URL with the replacements applied, as apply() does to a request's URI. */
	public String filterUrl(String url) {
		if (replacements != null) {
			for (ReplacementValuesConfig replacement : replacements) {
				url = replacement.apply(url);
			}
		}
		return url;
	}
	public void setReplacements(ReplacementValuesConfig[] replacements) { this.replacements = replacements; }

	@Override
	public String toString() {
		return super.toString() + " maxAge=" + maxAge + " replacements=" + Arrays.toString(replacements) + " ";
	}

	@Override
	public void validate() {
		super.validate();
		if (replacements != null) {
			for (ReplacementValuesConfig replacement : replacements) {
				replacement.validate();
			}
		}
		if (cannedResponse != null) {
			cannedResponse.validate();
		}
		if (notFoundResponse != null) {
			notFoundResponse.validate();
		}
		if (offlineResponse != null) {
			offlineResponse.validate();
		}
	}
}
