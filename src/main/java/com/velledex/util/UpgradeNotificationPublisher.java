/*
 * Receives intents for one fixed upgrade action. It logs each receipt at warn level, injects
 * SurveyLifecycle from the app-local subcomponent, and then delegates to
 * NotificationPublisher.onReceive. Ids 301 to 350 count as cancellable, and onBootCompleted starts
 * the survey lifecycle.
 */
package com.velledex.util;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.logging.MoboLogger;

import app.di.AppSubcomponent;
import app.preferences.SurveyLifecycle;

import javax.inject.Inject;

import org.slf4j.Logger;

@Deprecated()
public class UpgradeNotificationPublisher extends NotificationPublisher {
	
	@Inject
	public SurveyLifecycle surveyLifecycle;
	
	private static final String UPGRADE_NOTIFICATION_ACTION =
			"com.velledex.upgradeNotificationAction";
	
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(UpgradeNotificationPublisher.class.getName());

	@Override
	public boolean isCancellableId(int id) {
		// Lower bound exclusive, upper inclusive: 300 gives false, 301 and 350 give true, 351
		// gives false.
		return 300 < id && id <= 350;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.warn("onReceive: upgradeNotificationAction");
		// The cast assumes the app-local subcomponent is an AppSubcomponent; any other type throws
		// ClassCastException before super.onReceive runs.
		Object component = MelvinorContextRegistry.INSTANCE
				.getMelvinorContext(context.getApplicationContext())
				.getAppLocalSubcomponent();
		((AppSubcomponent) component).injectUpgradeNotificationPublisher(this);
		super.onReceive(context, intent);
	}

	@Override
	public boolean isNotificationAction(String action) {
		return UPGRADE_NOTIFICATION_ACTION.equals(action);
	}

	@Override
	public void onBootCompleted() {
		// surveyLifecycle is null until onReceive has injected it.
		surveyLifecycle.start();
	}
}
