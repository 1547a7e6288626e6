package com.velledex.util;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;

import app.di.AppSubcomponent;
import app.preferences.SurveyPrompter;

import javax.inject.Inject;

/**
 * Posts the generic (user messaging) reminders that ReminderScheduler sets as alarms; their
 * notification ids are 400 to 650 (see GenericReminderScheduler).
 */
public class GenericNotificationPublisher extends NotificationPublisher {

	private static final String GENERIC_NOTIFICATION_ACTION = "com.velledex.genericNotificationAction";

	private static final String USER_MESSAGING_ACTION = "show_user_messaging_dialog";

	@Inject
	public SurveyPrompter notificationPublisher;

	@Override
	public boolean isCancellableId(int id) {
		return 400 <= id && id <= 650;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object component = MelvinorContextRegistry.INSTANCE
				.getMelvinorContext(context.getApplicationContext())
				.getAppLocalSubcomponent();
		((AppSubcomponent) component).injectGenericNotificationPublisher(this);
		super.onReceive(context, intent);
	}

	@Override
	public boolean isNotificationAction(String action) {
		return GENERIC_NOTIFICATION_ACTION.equals(action) || USER_MESSAGING_ACTION.equals(action);
	}

	@Override
	public void onBootCompleted() {
		// The alarms did not survive the reboot: schedule the remaining reminders again.
		notificationPublisher.onSurveyShown();
	}
}
