package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.notification.NotificationConfig;

/**
 * One phase of the trial, starting startAtMillis after the trial began, with its survey, notification
 * and the texts the home screen shows during it.
 */
public class TrialPhaseConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private String name = "";
	private long startAtMillis = 0L;
	private SurveyConfig survey = new SurveyConfig();
	private NotificationConfig notification = new NotificationConfig();
	private String descriptionText = "";
	private String footerText = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public long getStartAtMillis() { return startAtMillis; }
	public void setStartAtMillis(long startAtMillis) { this.startAtMillis = startAtMillis; }
	public SurveyConfig getSurvey() { return survey; }
	public void setSurvey(SurveyConfig survey) { this.survey = survey; }
	public NotificationConfig getNotification() { return notification; }
	public void setNotification(NotificationConfig notification) { this.notification = notification; }
	public String getDescriptionText() { return descriptionText; }
	public void setDescriptionText(String descriptionText) { this.descriptionText = descriptionText; }
	public String getFooterText() { return footerText; }
	public void setFooterText(String footerText) { this.footerText = footerText; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("trial phase name missing");
		}
		if (survey != null) survey.validate();
		if (notification != null) notification.validate();
	}
}
