/*
 * Holds the UI settings for a toggle: whether it is shown, its on and off labels, a
 * send-on-disable flag and which connection type gets a notification when the service is disabled.
 * validate requires both labels only when show is true, and only then converts the
 * notifyOnDisabled text into a ConnectionType. isNotifyOnDisable reads only that converted value,
 * so it returns false until validate or setNotifyOnDisable has run.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

import app.preferences.StringUtils;

/**
 * UI configuration items for a toggle-enabled service.
 *
 */
public class ToggleEnabledUIConfig implements MoboConfigBase {
	private boolean show = false;
	private String  labelOn = null;
	private String  labelOff = null;
	private boolean sendPROnDisable = false;
	private String  notifyOnDisabled = null; // a connection type name, or ALL for all connection categories
	private ConnectionType notifyOnDisabledType = null;

	public String getLabelOff() {
		return labelOff;
	}

	public String getLabelOn() {
		return labelOn;
	}

	public String getNotifyOnDisabled() {
		return notifyOnDisabled;
	}

	public boolean getShow() {
		return show;
	}

	public boolean isNotifyOnDisable(ConnectionType connectionType) {
		// True only when a type is resolved and the argument is non-null, and either side is ALL
		// or the two names are equal ignoring case.
		return notifyOnDisabledType != null && connectionType != null &&
				(notifyOnDisabledType == ConnectionType.ALL ||
						connectionType.name().equalsIgnoreCase(notifyOnDisabledType.name()) ||
						connectionType.name().equalsIgnoreCase(ConnectionType.ALL.name()));
	}

	public boolean isSendPROnDisable() {
		return sendPROnDisable;
	}

	public boolean isShow() {
		return show;
	}

	public void setLabelOff(String labelOff) {
		this.labelOff = labelOff;
	}

	public void setLabelOn(String labelOn) {
		this.labelOn = labelOn;
	}

	/**
	 * Convert a notification text into an enumerated notification type
	 */
	public void setNotifyOnDisable(String notifyOnDisableStringValue) {
		// A null value throws NullPointerException here; a name matching no constant leaves the
		// previously resolved type unchanged.
		if (notifyOnDisableStringValue.equalsIgnoreCase("all")) {
			this.notifyOnDisabledType = ConnectionType.ALL;
		} else {
			for (ConnectionType t: ConnectionType.values()) {
				if (t.name().equalsIgnoreCase(notifyOnDisableStringValue)) {
					this.notifyOnDisabledType = t;
				}
			}
		}
	}

	public void setSendPROnDisable(boolean sendPROnDisable) {
		this.sendPROnDisable = sendPROnDisable;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// A hidden toggle needs no labels and skips resolving the notification type.
		if (!this.show) {
			return;
		}

		if (StringUtils.isNullOrEmpty(labelOn)) {
			throw new IllegalArgumentException("labelOn missing");
		}

		if (StringUtils.isNullOrEmpty(labelOff)) {
			throw new IllegalArgumentException("labelOff missing");
		}

		if (this.notifyOnDisabled != null) {
			this.setNotifyOnDisable(this.notifyOnDisabled);
		}
	}
}
