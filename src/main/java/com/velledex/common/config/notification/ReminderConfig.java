package com.velledex.common.config.notification;

import com.velledex.common.config.MoboConfigBase;

import java.util.Random;

/**
 * When reminders are posted: from startAtMillis, either every intervalMillis, or at the given times of
 * day (timeOfDayTriggersMillis, or a random time inside each [from, to] pair of timeframeRandom),
 * optionally only on daysOfWeek (Calendar.DAY_OF_WEEK values), at most maxReminders times. "driven"
 * says whether the reminder is posted as a notification or shown as an alert in the app.
 */
public class ReminderConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private static final Random RANDOM = new Random();

	private boolean enabled = false;
	private String identifier = "";
	private NotificationConfig notification = new NotificationConfig();
	private long startAtMillis = 0L;
	private long[] timeOfDayTriggersMillis = new long[0];
	private long[][] timeframeRandom = new long[0][];
	private long intervalMillis = 0L;
	private Integer[] daysOfWeek;
	private int maxReminders = 0;
	private String driven = "notification";
	private int notificationBase = 400;
	private boolean onlyNotifyForActiveLicense = false;

	/** A random offset inside the index-th timeframe. */
	public long getRandomTime(int index) {
		long[] frame = timeframeRandom[index];
		return frame[0] + (long) (RANDOM.nextDouble() * (frame[1] - frame[0]));
	}

	public boolean isNotificationDriven() { return "notification".equalsIgnoreCase(driven); }
	public boolean isAlertDriven() { return "alert".equalsIgnoreCase(driven); }

	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getIdentifier() { return identifier; }
	public void setIdentifier(String identifier) { this.identifier = identifier; }
	public NotificationConfig getNotification() { return notification; }
	public void setNotification(NotificationConfig notification) { this.notification = notification; }
	public long getStartAtMillis() { return startAtMillis; }
	public void setStartAtMillis(long startAtMillis) { this.startAtMillis = startAtMillis; }
	public long[] getTimeOfDayTriggersMillis() { return timeOfDayTriggersMillis; }
	public void setTimeOfDayTriggersMillis(long[] timeOfDayTriggersMillis) { this.timeOfDayTriggersMillis = timeOfDayTriggersMillis; }
	public long[][] getTimeframeRandom() { return timeframeRandom; }
	public void setTimeframeRandom(long[][] timeframeRandom) { this.timeframeRandom = timeframeRandom; }
	public long getIntervalMillis() { return intervalMillis; }
	public void setIntervalMillis(long intervalMillis) { this.intervalMillis = intervalMillis; }
	public Integer[] getDaysOfWeek() { return daysOfWeek; }
	public void setDaysOfWeek(Integer[] daysOfWeek) { this.daysOfWeek = daysOfWeek; }
	public int getMaxReminders() { return maxReminders; }
	public void setMaxReminders(int maxReminders) { this.maxReminders = maxReminders; }
	public String getDriven() { return driven; }
	public void setDriven(String driven) { this.driven = driven; }
	/** The first notification id of these reminders; ids run from it up to base + maxReminders. */
	public int getNotificationBase() { return notificationBase; }
	public void setNotificationBase(int notificationBase) { this.notificationBase = notificationBase; }
	public boolean isOnlyNotifyForActiveLicense() { return onlyNotifyForActiveLicense; }
	public void setOnlyNotifyForActiveLicense(boolean onlyNotifyForActiveLicense) { this.onlyNotifyForActiveLicense = onlyNotifyForActiveLicense; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (maxReminders < 0) {
			throw new IllegalArgumentException("maxReminders must not be negative");
		}
		for (long[] frame : timeframeRandom) {
			if (frame == null || frame.length != 2 || frame[1] < frame[0]) {
				throw new IllegalArgumentException("timeframeRandom entries are [from, to] pairs");
			}
		}
		if (notification != null) {
			notification.validate();
		}
	}
}
