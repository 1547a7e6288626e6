package com.velledex.common.config.notification;

import com.velledex.common.config.MoboConfigBase;

/**
 * The title and body of a notification.
 */
public class NotificationConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private String title = "";
	private String body = "";

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getBody() { return body; }
	public void setBody(String body) { this.body = body; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (title == null || body == null) {
			throw new IllegalArgumentException("notification title and body are required");
		}
	}
}
