/*
 * Contract for a controllable client: callers initialize it with a status source, a config
 * callback, success and InitializationException callbacks and a uid, then apply configuration,
 * connect or disconnect, read status, toggle running and forward network events.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfig;

import app.cache.manager.CacheManager;
import app.cache.manager.DormancyController;
import app.preferences.Callback;

public interface ClientController {
	enum NetworkEvent {
		DISABLE_IPV6, REFRESH_DNS
	}

	String getName();

	boolean initialize(final DormancyController serviceStatus, final Callback<MoboConfig> dynamicConfig,
			final Callback<Void> result, final Callback<InitializationException> resultCallback, final int uid);

	void applyConfig(final DormancyController serviceStatus);

	void connect();

	void disconnect();

	CacheManager getStatus();

	void handleNetworkEvent(final NetworkEvent event);

	void setRunning(boolean running);
}
