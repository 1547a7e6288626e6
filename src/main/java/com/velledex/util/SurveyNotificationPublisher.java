/*
 * Receives intents for one fixed survey action: it injects its SurveyScheduler from the app-local
 * subcomponent, then hands the intent to NotificationPublisher.onReceive. It claims notification
 * ids 201 to 250 as cancellable, and onBootCompleted cancels survey reminders.
 */
package com.velledex.util;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;

import app.di.AppSubcomponent;
import app.preferences.SurveyScheduler;

import javax.inject.Inject;

@Deprecated()
public class SurveyNotificationPublisher extends NotificationPublisher {
	
	private static final String SURVEY_NOTIFICATION_ACTION =
			"com.velledex.surveyNotificationAction";

	@Inject
	public SurveyScheduler surveyScheduler;

	@Override
	public boolean isCancellableId(int id) {
		// Lower bound exclusive, upper inclusive: 200 gives false, 201 and 250 give true, 251
		// gives false, so exactly 50 ids qualify.
		return 200 < id && id <= 250;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object component = MelvinorContextRegistry.INSTANCE
				.getMelvinorContext(context.getApplicationContext())
				.getAppLocalSubcomponent();
		((AppSubcomponent) component).injectSurveyNotificationPublisher(this);
		// Injection comes first because onBootCompleted dereferences surveyScheduler with no null
		// check.
		super.onReceive(context, intent);
	}

	@Override
	public boolean isNotificationAction(String action) {
		return SURVEY_NOTIFICATION_ACTION.equals(action);
	}

	@Override
	public void onBootCompleted() {
		surveyScheduler.cancelReminders();
	}

}
