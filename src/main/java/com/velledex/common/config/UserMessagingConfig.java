/*
 * Groups the dialog, notification and reminder sub-configurations for user messaging with a
 * notification start time and a flag for whether a notification opens the dialog. The
 * sub-configurations stay null until their setters are called. validate checks nothing, including
 * the nested configurations.
 */
package com.velledex.common.config;

import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.utils.SimpleDialogConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class UserMessagingConfig implements MoboConfigBase {
	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(UserMessagingConfig.class.getName());

	/**
	 * Defaults to 0 when no start time is configured.
	 */
	private long notificationStartDateMillis = 0L;

	/**
	 * Defaults to true unless configured otherwise.
	 */
	private boolean notificationTriggersDialog = true;

	private SimpleDialogConfig dialogConfig;
	private NotificationConfig notificationConfig;
	private ReminderConfig reminderConfig;

	public SimpleDialogConfig getDialogConfig() {
		return dialogConfig;
	}

	public NotificationConfig getNotificationConfig() {
		return notificationConfig;
	}

	public long getNotificationStartDateMillis() {
		return notificationStartDateMillis;
	}

	/**
	 * Still returns whatever setReminderConfig stored, or null if it was never set.
	 */
	@Deprecated
	public ReminderConfig getReminderConfig() {
		return reminderConfig;
	}

	public boolean isNotificationTriggersDialog() {
		return notificationTriggersDialog;
	}

	public void setDialogConfig(SimpleDialogConfig dialogConfig) {
		this.dialogConfig = dialogConfig;
	}

	public void setNotificationConfig(NotificationConfig notificationConfig) {
		this.notificationConfig = notificationConfig;
	}

	public void setNotificationStartDateMillis(long notificationStartDateMillis) {
		this.notificationStartDateMillis = notificationStartDateMillis;
	}

	public void setNotificationTriggersDialog(boolean notificationTriggersDialog) {
		this.notificationTriggersDialog = notificationTriggersDialog;
	}

	public void setReminderConfig(ReminderConfig reminderConfig) {
		this.reminderConfig = reminderConfig;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
