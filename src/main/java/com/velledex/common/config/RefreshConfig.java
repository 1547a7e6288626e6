package com.velledex.common.config;

/**
 * A request after which the app's cached pages are refreshed.
 */
public class RefreshConfig extends RequestMatcherConfig implements Cloneable {
	private static final long serialVersionUID = 1L;

	@Override
	public RefreshConfig clone() {
		try {
			return (RefreshConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
