/*
 * A Runnable that passes an FCM token to FcmTokenSender.handleFcmToken, together with the
 * service's preferences, the shared JSON mapper and the traffic helper. Any exception is logged
 * under "handleFcmToken" rather than escaping the thread that runs it.
 */
package app.cache.manager;

import com.velledex.cacheengine.manager.ServiceManagerIntentService;

import agent.console.FcmTokenSender;
import app.preferences.PreferenceService;
import app.product.catalog.MmcClient;

public class FcmTokenTask implements Runnable {
	public final ServiceManagerIntentService service;
	public final String token;

	public FcmTokenTask(ServiceManagerIntentService service, String token) {
		super();
		this.service = service;
		this.token = token;
	}

	@Override
	public void run() {
		try {
			PreferenceService preferences = this.service.preferences;
			FcmTokenSender.handleFcmToken(
					this.token,
					preferences,
					MmcClient.jsonMapper, 
					this.service.trafficHelper,
					ServiceManagerIntentService.logger);
			this.service.preferences = preferences;
		} catch (Exception e) {
			ServiceManagerIntentService.logger.error("handleFcmToken", e);
		}
	}
}
