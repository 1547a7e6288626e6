/*
 * Computes trigger times for reminder notifications, hands each to the abstract scheduleAlarm, and
 * records what it scheduled in two string-set preferences. scheduleReminders and scheduleRepeating
 * allocate ids above those already stored, skip work if the reminder identifier is already
 * recorded, and call scheduleAlarms once per batch, which picks an interval, time-of-day or
 * override schedule. Each scheduled alarm is saved as "id:time" in the notification-id preference
 * and as "identifier:id" in the reminder-id preference; loadReminderIds reads the first form back
 * for allocation and for rescheduleAll, which cancels them. Subclasses supply the platform alarm
 * and cancel calls and may switch on override mode through isOverriding.
 */
package app.preferences;

import com.velledex.common.config.RepeatConfig;
import com.velledex.common.config.notification.NotificationConfig;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.datausage.Utils;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ReminderScheduler {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ReminderScheduler.class.getName());
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long MILLIS_PER_DAY = 86400000L;
    /**
     * Monitor held by rescheduleAll and hasReminders; the scheduling methods do not take it.
     */
    public final Object lock = new Object();
    public final PreferenceService preferences;

    public ReminderScheduler(PreferenceService preferences) {
        this.preferences = preferences;
    }

    /**
     * Adds a time-of-day offset to the day start that Utils.startOfDayMillis returns for
     * triggerSchedule. With no days of week, a result earlier than triggerSchedule moves one day
     * on: schedule at 15:00 with a 9 h offset gives 09:00 the next day; with days of week set the
     * result is kept as is.
     */
    public static long computeTargetTime(ReminderConfig reminder, long triggerSchedule, long triggerTime) {
        long day = Utils.startOfDayMillis(triggerSchedule);
        long targetTime = day + triggerTime;
        if ((reminder.getDaysOfWeek() == null || reminder.getDaysOfWeek().length == 0) && (targetTime < triggerSchedule)) {
            targetTime += MILLIS_PER_DAY;
        }
        // The formatter is built only when debug logging is on.
        if (LOG.isDebugEnabled()) {
            SimpleDateFormat df = new SimpleDateFormat("EEEE yyyy-MM-dd HH:mm:ss Z");
            Date date = new Date();
            date.setTime(targetTime);
            LOG.debug("Notification: targetTime: {}", df.format(date));
        }
        return targetTime;
    }

    /**
     * Maps each reminder id to an absolute trigger time, one per-day slot after another, each slot
     * taking its offset from the fixed trigger list or, if that is empty, from the random
     * timeframe.
     */
    public static Map<Integer, Long> buildTimeOfDaySchedule(ReminderConfig reminder, List<Integer> reminderIds,
                                                            Long startTime) {

        Map<Integer, Long> reminders = new HashMap<>();
        long triggerOffset = 0;
        long triggerTime = startTime;
        // scheduleAlarms calls this only when one of the two arrays is non-empty; a count of zero
        // would make the division and modulo below throw ArithmeticException.
        int triggersPerDayCount = reminder.getTimeOfDayTriggersMillis() != null && reminder.getTimeOfDayTriggersMillis().length > 0
                ? reminder.getTimeOfDayTriggersMillis().length
                : reminder.getTimeframeRandom().length;
        Integer[] daysOfWeek = reminder.getDaysOfWeek();
        // If daysOfWeek are not defined; the entire week is considered to be
        // valid.
        boolean everyday = (daysOfWeek == null) || (daysOfWeek.length == 0);
        // Temporarily stores the trigger time and then sets the day of week to
        // comply with the user specifications.
        Calendar triggerTimePerDay;
        for (int i = 0; i < reminderIds.size(); i++) {
            long scheduledTime;
            // Every day is allowed, so ids step through the days evenly: with 3 triggers per day,
            // ids 0 to 3 land on start, start + 8 h, start + 16 h and start + 24 h, and the slot
            // offset then fixes the time within that day.
            if (everyday) {
                // spread the triggers evenly over each day.
                scheduledTime = startTime + (i * MILLIS_PER_DAY) / triggersPerDayCount;
            } else {
                triggerTimePerDay = Calendar.getInstance();
                // The search below compares against the last entry and stops at the first match,
                // so it relies on daysOfWeek holding Calendar DAY_OF_WEEK values in ascending
                // order.
                triggerTimePerDay.setTimeInMillis(triggerTime);
                // Calculate the day of week for trigger time; to comply with
                // the user specific days of the week.
                if (triggerTimePerDay.get(Calendar.DAY_OF_WEEK) <= daysOfWeek[daysOfWeek.length - 1]) {
                    // the current day of week is not after the last day of the
                    // days of week; so the target trigger time is in this week;
                    for (int d = 0; d < daysOfWeek.length; d++) {
                        // move the trigger time to begin after the day of week
                        while (triggerTimePerDay.get(Calendar.DAY_OF_WEEK) < daysOfWeek[d]) {
                            triggerTimePerDay.add(Calendar.DAY_OF_WEEK, 1);
                        }
                        // Example with days {2, 4, 6}: starting on day 3, d = 0 leaves it
                        // unchanged, d = 1 advances it to day 4 and stops.
                        if (triggerTimePerDay.get(Calendar.DAY_OF_WEEK) == daysOfWeek[d]) {
                            break;
                        }
                    }
                } else {
                    // current day of week is after the last user specified day
                    // of week; move forward to the first day of week.
                    while (triggerTimePerDay.get(Calendar.DAY_OF_WEEK) != daysOfWeek[0]) {
                        // Adding to DAY_OF_WEEK rolls into the next week, so from day 7 with days
                        // {2, 4, 6} this reaches day 2 of the following week.
                        triggerTimePerDay.add(Calendar.DAY_OF_WEEK, 1);
                    }
                    // first day of week starts the following week.
                }
                scheduledTime = triggerTimePerDay.getTimeInMillis();
                // After a full day's set of slots the search starts again from the day after the
                // chosen one; with 2 slots, ids 0 and 1 share a day and id 2 starts the next
                // search.
                if ((i + 1) % triggersPerDayCount == 0) {
                    triggerTime = scheduledTime + MILLIS_PER_DAY;
                }
            }
            // Cycles 0, 1, …, count − 1 so each slot of a day takes its own offset.
            int triggerIndx = i % triggersPerDayCount;
            if (reminder.getTimeOfDayTriggersMillis() != null && reminder.getTimeOfDayTriggersMillis().length > 0) {
                triggerOffset = reminder.getTimeOfDayTriggersMillis()[triggerIndx];// pick one element in the triggers indx.
            } else if (reminder.getTimeframeRandom().length > 0) {
                triggerOffset = reminder.getRandomTime(triggerIndx);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Notification: random trigger time: {} scheduledOffset: {}", triggerOffset, scheduledTime);
                }
            }
            // Only the day of scheduledTime matters here; the offset is added to that day's start.
            long targetTime = computeTargetTime(reminder, scheduledTime, triggerOffset);
            Date targetDate = new Date();
            targetDate.setTime(targetTime);
            // Keyed by id, so a repeated id in reminderIds keeps only its last time.
            reminders.put(reminderIds.get(i), targetTime);
        }// for all reminderIds
        LOG.warn("number of schedule: {} ", reminders.size());
        return reminders;
    }

    /**
     * Runs under the lock: cancels every id parsed from the given preference, then calls
     * onScheduleComplete.
     */
    public void rescheduleAll(MelvinorPreference notificationIds, ReminderConfig reminder) {
        synchronized (lock) {
            // Cancel any existing pending notifications.
            List<Integer> existingNotificationIds = loadReminderIds(notificationIds);
            for (Integer existingId : existingNotificationIds) {
                cancelNotification(existingId, reminder.getNotification());
            }
            onScheduleComplete();
        }
    }

    public abstract void cancelNotification(int existingId, NotificationConfig notification);

    public abstract void onScheduleComplete();

    public void onOverrideStart() {
    }

    /**
     * Parses the number before the colon in each stored "first:second" entry; entries without a
     * colon, with more than one colon or with a non-numeric first part are logged and skipped.
     */
    public List<Integer> loadReminderIds(MelvinorPreference pref) {
        List<Integer> reminderIds = new ArrayList<>();
        Set<String> reminders = preferences.getStringSet(pref);
        if (reminders != null) {
            for (String reminderIdStr : reminders) {
                try {
                    String[] idComps = StringUtils.splitPair(reminderIdStr, ":");
                    if (idComps.length == 2) {
                        try {
                            // A NumberFormatException is turned into IllegalStateException so the
                            // outer handler logs it and moves to the next entry.
                            reminderIds.add(Integer.valueOf(idComps[0]));
                        } catch (NumberFormatException ex) {
                            throw new IllegalStateException(); // rethrown so the handler below logs it
                        }
                    }
                } catch (IllegalStateException ex) {
                    LOG.error("Failed to parse existing notification id: {}", ex);
                }
            }
        }
        return reminderIds;
    }

    /**
     * Returns numNotifications consecutive ids starting after the highest stored one, but never
     * below start: start 100 with stored {100, 105} and 3 wanted gives [106, 107, 108]. Ids are
     * only reserved once scheduleAlarms stores them, so two calls without storing in between
     * return the same ids.
     */
    public List<Integer> allocateIds(MelvinorPreference pref, int start,
                                     int numNotifications) {
        // Allocate ids after the highest id already in use.
        int maxId = start;
        List<Integer> reminderIds = new ArrayList<>();
        List<Integer> existingIds = loadReminderIds(pref);
        for (Integer id : existingIds) {
            if (id >= maxId)
                maxId = id + 1;
        }
        for (int i = 0; i < numNotifications; i++) {
            reminderIds.add(maxId + i);
        }
        return reminderIds;
    }

    /**
     * Returns true if notifications have already been created for this reminder.
     */
    public boolean hasReminders(MelvinorPreference pref, ReminderConfig reminder) {
        // Matches the reminder's identifier against the part before the colon of each
        // "identifier:id" entry; entries that fail to split are logged and skipped.
        synchronized (lock) {
            String reminderId = reminder.getIdentifier();
            Set<String> reminders = preferences.getStringSet(pref);
            if (reminders != null) {
                for (String reminderIdStr : reminders) {
                    try {
                        String[] idComps = StringUtils.splitPair(reminderIdStr, ":");
                        if (reminderId.equals(idComps[0])) {
                            return true;// found the intended reminder is in the
                            // list of all reminders.
                        }
                    } catch (IllegalStateException ex) {
                        LOG.error("Failed to parse existing reminder preference");
                    }
                }
            }
            return false;
        }
    }

    /**
     * Adds one "identifier:id" entry per id, the form hasReminders matches on.
     */
    public void storeReminderIds(MelvinorPreference preference, ReminderConfig reminder, List<Integer> reminderIds) {
        for (Integer id : reminderIds) {
            String idStr = String.format(reminder.getIdentifier() + ":" + id);
            preferences.addToStringSet(preference, idStr);
        }
    }

    /**
     * Schedules one batch at startTime and then repeatCount more, each repeat interval days after
     * the previous: count 2 and interval 7 give batches at start, start + 7 d and start + 14 d.
     */
    public void scheduleRepeating(int requestCodeStart, RepeatConfig repeat, MelvinorPreference reminderIdsPref,
                                  MelvinorPreference notificationIdPref, ReminderConfig reminder, long startTime) {

        LOG.warn("scheduleReminders: reminderId: {} notificationIdPref: {} offset: {}", reminder.getIdentifier(),
                notificationIdPref.getKey(), startTime);
        // Ids are allocated before the existence check, so they are computed even when the method
        // returns without scheduling.
        List<Integer> reminderIds = allocateIds(notificationIdPref, requestCodeStart, reminder.getMaxReminders());
        // An existing entry for this identifier stops scheduling unless override mode is on.
        if (hasReminders(reminderIdsPref, reminder) && !isOverriding()) {
            LOG.warn("reminders for {} exist.  Do not schedule", reminder.getIdentifier());
            return;
        } else {
            // A non-positive startTime becomes startAtMillis when that lies in the future,
            // otherwise the current time.
            if (startTime <= 0) {
                startTime = (reminder.getStartAtMillis() > 0 && reminder.getStartAtMillis() > System.currentTimeMillis())
                        ? reminder.getStartAtMillis()
                        : System.currentTimeMillis(); // wait for the schedule time or startTime to expire.
            }
            scheduleAlarms(reminder, reminderIdsPref, notificationIdPref, reminderIds, startTime);

            // Schedule any repeats.
            if (repeat != null) {
                int numRepeats = repeat.getRepeatCount();
                if (numRepeats > 0) {
                    long nextStartAt = startTime;
                    long dayStart;
                    // Multiplying by the long constant keeps the product in long arithmetic.
                    long msPerDay = MILLIS_PER_DAY * repeat.getInterval();
                    for (int i = 1; i <= numRepeats; i++) {
                        LOG.debug("Notification: repeat reminder count: {}", i);
                        // Each repeat gets fresh ids, because the previous batch was stored by
                        // scheduleAlarms before this call.
                        reminderIds = allocateIds(notificationIdPref, requestCodeStart, reminder.getMaxReminders());
                        dayStart = nextStartAt + msPerDay; // add the interval to the day and keep the same trigger
                        // time as the start of the set up.
                        scheduleAlarms(reminder, reminderIdsPref, notificationIdPref, reminderIds, dayStart);
                        nextStartAt = dayStart;
                    }
                }
            }
        }
    }

    /**
     * Non-repeating schedules.
     */
    public void scheduleReminders(int requestCodeStart, MelvinorPreference reminderIdsPref,
                                  MelvinorPreference notificationIdPref, ReminderConfig reminder, long startTime) {
        LOG.debug("scheduleReminders: {}", requestCodeStart);
        // A null repeat skips the repeat block, giving a single batch.
        scheduleRepeating(requestCodeStart, null, reminderIdsPref, notificationIdPref, reminder, startTime);
    }

    /**
     * Does the actual scheduling of the notifications.
     */
    public void scheduleAlarms(ReminderConfig reminder, MelvinorPreference reminderIdPref, MelvinorPreference notificationIdPref,
                               List<Integer> reminderIds, long startTime) {

        // A size mismatch is logged and thrown only in DEBUG; otherwise scheduling continues with
        // the list as given.
        Assertions.checkCondition(reminderIds.size() == reminder.getMaxReminders());
        Map<Integer, Long> tmpReminders = null;
        long effectiveStartTime = 0;
        if (startTime > 0) {
            effectiveStartTime = startTime;
        } else {
            effectiveStartTime = (reminder.getStartAtMillis() > 0 && reminder.getStartAtMillis() > System.currentTimeMillis())
                    ? reminder.getStartAtMillis()
                    : System.currentTimeMillis();
        }
        Map<Integer, Long> reminders = new HashMap<>();
        // Override mode ignores the configured schedule: id i fires i + 2 minutes from now, so ids
        // 0 and 1 fire at now + 2 min and now + 3 min, because the offset is the time elapsed
        // today plus those minutes, added back to today's start.
        if (isOverriding()) {
            LOG.warn("overriding reminder schedule");
            reminders = new HashMap<>();
            effectiveStartTime = System.currentTimeMillis();
            long offsetMillis = 0;
            for (int i = 0; i < reminderIds.size(); i++) {
                // reminders follow each other at one minute intervals, starting two minutes from now.
                offsetMillis = (i + 2) * 60 * 1000;
                long now = System.currentTimeMillis();
                offsetMillis = (now - Utils.startOfDayMillis(now)) + offsetMillis;
                LOG.warn("override trigger time: {}, offset: {}", offsetMillis, effectiveStartTime);
                long trigger = computeTargetTime(reminder, effectiveStartTime, offsetMillis);
                reminders.put(reminderIds.get(i), trigger);
            }
            LOG.warn("number of override reminders scheduled: {} ", reminders.size());
            onOverrideStart();
        } else {
            // Interval mode: id i fires at start + (i + 1) × interval, so a one-hour interval with
            // 3 ids gives +1 h, +2 h and +3 h.
            if (reminder.getIntervalMillis() > 0) {
                for (int i = 0; i < reminderIds.size(); i++) {
                    reminders.put(reminderIds.get(i), effectiveStartTime + ((i + 1) * reminder.getIntervalMillis()));
                }
            } else if (reminder.getTimeOfDayTriggersMillis() != null && reminder.getTimeOfDayTriggersMillis().length > 0) {
                reminders = buildTimeOfDaySchedule(reminder, reminderIds, effectiveStartTime);
            } else if (reminder.getTimeframeRandom().length > 0) {
                // If no branch applies, reminders stays empty and no alarm is scheduled, yet the
                // ids are still stored in reminderIdPref below.
                tmpReminders = buildTimeOfDaySchedule(reminder, reminderIds, startTime); // random trigger is maintained
                // relative to start time.
                reminders = tmpReminders;
            }
        }
        // One scheduleAlarm call per id; HashMap iteration gives no particular order.
        Set<Map.Entry<Integer, Long>> reminderEntries = reminders.entrySet();
        for (Map.Entry<Integer, Long> reminderEntry : reminderEntries) {
            scheduleAlarm(reminderEntry.getKey(), reminderEntry.getValue(), reminder.getNotification());
            LOG.warn("ReminderScheduler: alarm scheduled for id: {}/{} when: {}",
                    reminder.getIdentifier(), reminderEntry.getKey(), new Date(reminderEntry.getValue()));
        }
        // New "id:time" entries are merged with those already stored; size() is called on the
        // returned set directly, so a null set throws here.
        Set<String> scheduledReminders = preferences.getStringSet(notificationIdPref);
        Set<String> allReminders = new HashSet<>(scheduledReminders.size() + reminders.size());
        allReminders.addAll(scheduledReminders);
        // Convert the key/value pairs into a colon separated string
        for (Map.Entry<Integer, Long> entry : reminders.entrySet()) {
            allReminders.add(String.format(entry.getKey() + ":" + entry.getValue()));
        }
        // These entries are what allocateIds and rescheduleAll read back through loadReminderIds.
        preferences.putStringSet(notificationIdPref, allReminders);
        storeReminderIds(reminderIdPref, reminder, reminderIds);
    }


    /**
     * Base behaviour is off; a subclass returning true gets the minute-spaced override schedule
     * and bypasses the existing-reminder check in scheduleRepeating.
     */
    public boolean isOverriding() {
        return false;
    }

    /**
     * requestCode is the allocated id and when is an absolute time in epoch milliseconds.
     */
    public abstract void scheduleAlarm(int requestCode, long when, NotificationConfig notification);

}
