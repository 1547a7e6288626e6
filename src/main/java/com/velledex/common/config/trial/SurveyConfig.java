/*
 * Holds survey URLs, repeat and reminder settings, completion flags and a day-count delay from
 * install. getInstallOffset turns that delay into a timestamp. validate checks the two URLs for
 * null, then hands off to the reminder's own validate.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.RepeatConfig;
import com.velledex.common.config.notification.ReminderConfig;

public class SurveyConfig implements MoboConfigBase {

    private String url = "";
    private String completionUrl = "";
    /**
     * Starts as null and validate never checks it, unlike reminder, which starts as a new
     * ReminderConfig.
     */
    private RepeatConfig repeat;
    private ReminderConfig reminder = new ReminderConfig();
    private boolean sendPROnCompletion = false;
    private String prDescription = "";
    private int delayFromInstall = 0;
    private boolean dismissible = false;

    public String getCompletionUrl() {
        return completionUrl;
    }

    public int getDelayFromInstall() {
        return delayFromInstall;
    }

    /**
     * Returns total plus delayFromInstall days in milliseconds, or the current time when that sum
     * is already past; 24L keeps the product in long arithmetic so large day counts do not
     * overflow int. Example: delay 2 and total 1,000 give 1,000 + 172,800,000 = 172,801,000,
     * returned only if now is not later.
     */
    public long getInstallOffset(long total) {
        if (getDelayFromInstall() * 24L * 60 * 60 * 1000 + total < System.currentTimeMillis()) {
            return System.currentTimeMillis();
        } else {
            return total + getDelayFromInstall() * 24L * 60 * 60 * 1000;
        }
    }

    public String getPrDescription() {
        return prDescription;
    }

    public ReminderConfig getReminder() {
        return reminder;
    }

    public RepeatConfig getRepeat() {
        return repeat;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    public boolean isSendPROnCompletion() {
        return sendPROnCompletion;
    }

    public void setCompletionUrl(String completionUrl) {
        this.completionUrl = completionUrl;
    }

    public void setDelayFromInstall(int delayFromInstall) {
        this.delayFromInstall = delayFromInstall;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissible = dismissable;
    }

    public void setPrDescription(String prDescription) {
        this.prDescription = prDescription;
    }

    public void setReminder(ReminderConfig reminder) {
        this.reminder = reminder;
    }

    public void setRepeat(RepeatConfig repeat) {
        this.repeat = repeat;
    }

    public void setSendPROnCompletion(boolean sendPROnCompletion) {
        this.sendPROnCompletion = sendPROnCompletion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Only null is rejected; an empty string, the default, passes despite the message.
        if (url == null) {
            throw new IllegalArgumentException("Survey url is empty");
        }
        if (completionUrl == null) {
            throw new IllegalArgumentException("Survey completion url is empty");
        }
        if (reminder != null) {
            reminder.validate();
        }
    }
}
