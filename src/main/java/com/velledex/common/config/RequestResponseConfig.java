package com.velledex.common.config;

/**
 * A request pattern with the canned response served for it.
 */
public class RequestResponseConfig extends RequestMatcherConfig {
	private static final long serialVersionUID = 1L;
	private CacheResponseConfig response;

	public CacheResponseConfig getResponse() {
		return response;
	}

	public void setResponse(CacheResponseConfig response) {
		this.response = response;
	}

	@Override
	public void validate() {
		super.validate();
		if (response != null) {
			response.validate();
		}
	}
}
