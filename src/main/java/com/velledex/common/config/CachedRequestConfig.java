package com.velledex.common.config;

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

	public Long getMaxAge() { return maxAge; }
	public void setMaxAge(Long maxAge) { this.maxAge = maxAge; }
	public boolean isClearFreshnessWindow() { return clearFreshnessWindow; }
	public void setClearFreshnessWindow(boolean clearFreshnessWindow) { this.clearFreshnessWindow = clearFreshnessWindow; }
	public WriteResponseConfig getCannedResponse() { return cannedResponse; }
	public void setCannedResponse(WriteResponseConfig cannedResponse) { this.cannedResponse = cannedResponse; }
	public ReplacementValuesConfig[] getReplacements() { return replacements; }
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
	}
}
