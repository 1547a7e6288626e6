/*
 * Holds the app's branding colors, texts and flags as string and boolean properties with defaults,
 * and checks them in validate. Callers fill the object through setters that store values
 * unchecked, then call validate. validate uses reflection to test each declared field whose name
 * contains "Hex" against HEX_PATTERN. When ChartRenderer.isStatusBarTextCheckEnabled() returns
 * true, it also requires statusBarTextColor to be the name of a StatusBarTextColor constant. The
 * nested enum serves only as the list of allowed status-bar names.
 */
package com.velledex.common.config;

import app.preferences.StringUtils;
import app.util.ChartRenderer;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class BrandingConfig implements MoboConfigBase {
	/**
	 * Allowed values for statusBarTextColor. The field keeps a constant's name as a string, so
	 * this enum is used for lookup, not for storage.
	 */
	public static enum StatusBarTextColor {
		DARK, LIGHT;

		/**
		 * Compares name with each constant's name() using exact, case-sensitive equals. "DARK"
		 * returns true, while "dark" or " DARK" returns false. Null also returns false, because
		 * equals(null) is false rather than an exception.
		 */
		public static boolean contains(final String name) {
			for (StatusBarTextColor value : values()) {
				if (value.name().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Hexadecimal color pattern with a leading hash and either 6 or 3 digits.
	 * Sample data: #F2efd8, #555
	 */
	public static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

	/**
	 * Every field whose name contains "Hex" is checked by validate against HEX_PATTERN, unless
	 * StringUtils.isEmpty reports it empty. Defaults written with a hash, such as "#000000", match
	 * the six-digit form.
	 */
	private String alertDialogButtonTextColorHex = "";
	private String backgroundColorHex = "#000000";
	private String buttonDisabledBackgroundColorHex = "#E0E0E0";
	private String buttonDisabledTextColorHex = "#FFFFFF";
	private String buttonEnabledBackgroundColorHex = "#2CB023";
	private String buttonEnabledTextColorHex = "#FFFFFF";
	private String featureDisabledArrowColorHex = "#000000";
	private String featureDisabledBackgroundColorHex = "#F0F0F0";
	private String featureEnabledArrowColorHex = "#000000";
	private String featureEnabledBackgroundColorHex = "#FFFFFF";
	private String foregroundColorHex = "#FFFFFF";
	private String homeBackgroundColorHex = "#FFFFFF";
	private String notificationIconColorHex = "#000000";

	/**
	 * Names without "Hex" are skipped by validate's name filter. notificationIconImage,
	 * toggleActiveText and toggleInactiveText are therefore never format-checked, whatever they
	 * hold.
	 */
	private String notificationIconImage = "";

	/**
	 * The circle color is checked as a hex color. The outline-only boolean beside it is not part
	 * of validation.
	 */
	private String valroVoStatsCircleColorHex = "#FFCC01";
	private boolean valroVoStatCircleOutlineOnly = false;
	private String settingActiveColorHex = "#FFFFFF";
	private String settingInactiveColorHex = "#888888";

	/**
	 * Stored as a constant's name rather than as the enum, so any string can be set. Only validate
	 * rejects names other than DARK and LIGHT, and only while the ChartRenderer check is on.
	 */
	private String statusBarTextColor = StatusBarTextColor.LIGHT.name();
	private String switchCircleDisabledColorHex = "";
	private String switchCircleEnabledColorHex = "";
	/**
	 * Because "Hex" appears in this name, validate checks this value as a color even though the
	 * name says text.
	 */
	private String switchCircleEnabledTextHex = "";
	private String switchTrackDisabledColorHex = "";
	private String switchTrackEnabledColorHex = "";
	private String toggleActiveBackgroundColorHex = "";
	private String toggleActiveText = "";
	/**
	 * The toggle text colors default to "#000000", while the matching background fields default to
	 * blank.
	 */
	private String toggleActiveTextColorHex = "#000000";
	private String toggleInactiveBackgroundColorHex = "";
	private String toggleInactiveText = "";
	private String toggleInactiveTextColorHex = "#000000";

	/**
	 * Field initializers supply every default; the constructor sets nothing more.
	 */
	public BrandingConfig() {
	}

	public String getAlertDialogButtonTextColorHex() {
		return alertDialogButtonTextColorHex;
	}

	public String getBackgroundColorHex() {
		return backgroundColorHex;
	}

	public String getButtonDisabledBackgroundColorHex() {
		return buttonDisabledBackgroundColorHex;
	}

	public String getButtonDisabledTextColorHex() {
		return buttonDisabledTextColorHex;
	}

	public String getButtonEnabledBackgroundColorHex() {
		return buttonEnabledBackgroundColorHex;
	}

	public String getButtonEnabledTextColorHex() {
		return buttonEnabledTextColorHex;
	}

	public String getFeatureDisabledArrowColorHex() {
		return featureDisabledArrowColorHex;
	}

	public String getFeatureDisabledBackgroundColorHex() {
		return featureDisabledBackgroundColorHex;
	}

	public String getFeatureEnabledArrowColorHex() {
		return featureEnabledArrowColorHex;
	}

	public String getFeatureEnabledBackgroundColorHex() {
		return featureEnabledBackgroundColorHex;
	}

	public String getForegroundColorHex() {
		return foregroundColorHex;
	}

	public String getHomeBackgroundColorHex() {
		return homeBackgroundColorHex;
	}

	public String getNotificationIconColorHex() {
		return notificationIconColorHex;
	}

	public String getNotificationIconImage() {
		return notificationIconImage;
	}

	public String getValroVoStatsCircleColorHex() {
		return valroVoStatsCircleColorHex;
	}

	public String getSettingActiveColorHex() {
		return settingActiveColorHex;
	}

	public String getSettingInactiveColorHex() {
		return settingInactiveColorHex;
	}

	public String getStatusBarTextColor() {
		return this.statusBarTextColor;
	}

	public String getSwitchCircleDisabledColorHex() {
		return switchCircleDisabledColorHex;
	}

	public String getSwitchCircleEnabledColorHex() {
		return switchCircleEnabledColorHex;
	}

	public String getSwitchCircleEnabledTextHex() {
		return switchCircleEnabledTextHex;
	}

	public String getSwitchTrackDisabledColorHex() {
		return switchTrackDisabledColorHex;
	}

	public String getSwitchTrackEnabledColorHex() {
		return switchTrackEnabledColorHex;
	}

	public String getToggleActiveBackgroundColorHex() {
		return toggleActiveBackgroundColorHex;
	}

	public String getToggleActiveText() {
		return toggleActiveText;
	}

	public String getToggleActiveTextColorHex() {
		return toggleActiveTextColorHex;
	}

	public String getToggleInactiveBackgroundColorHex() {
		return toggleInactiveBackgroundColorHex;
	}

	public String getToggleInactiveText() {
		return toggleInactiveText;
	}

	public String getToggleInactiveTextColorHex() {
		return toggleInactiveTextColorHex;
	}

	public boolean isValroVoStatCircleOutlineOnly() {
		return valroVoStatCircleOutlineOnly;
	}

	/**
	 * Like every setter here, this assigns without checking format or null. Call validate once all
	 * values are in place.
	 */
	public void setAlertDialogButtonTextColorHex(final String alertDialogButtonTextColorHex) {
		this.alertDialogButtonTextColorHex = alertDialogButtonTextColorHex;
	}

	public void setBackgroundColorHex(final String backgroundColorHex) {
		this.backgroundColorHex = backgroundColorHex;
	}

	public void setButtonDisabledBackgroundColorHex(final String buttonDisabledBackgroundColorHex) {
		this.buttonDisabledBackgroundColorHex = buttonDisabledBackgroundColorHex;
	}

	public void setButtonDisabledTextColorHex(final String buttonDisabledTextColorHex) {
		this.buttonDisabledTextColorHex = buttonDisabledTextColorHex;
	}

	public void setButtonEnabledBackgroundColorHex(final String buttonEnabledBackgroundColorHex) {
		this.buttonEnabledBackgroundColorHex = buttonEnabledBackgroundColorHex;
	}

	public void setButtonEnabledTextColorHex(final String buttonEnabledTextColorHex) {
		this.buttonEnabledTextColorHex = buttonEnabledTextColorHex;
	}

	public void setFeatureDisabledArrowColorHex(final String featureDisabledArrowColorHex) {
		this.featureDisabledArrowColorHex = featureDisabledArrowColorHex;
	}

	public void setFeatureDisabledBackgroundColorHex(final String featureDisabledBackgroundColorHex) {
		this.featureDisabledBackgroundColorHex = featureDisabledBackgroundColorHex;
	}

	public void setFeatureEnabledArrowColorHex(final String featureEnabledArrowColorHex) {
		this.featureEnabledArrowColorHex = featureEnabledArrowColorHex;
	}

	public void setFeatureEnabledBackgroundColorHex(final String featureEnabledBackgroundColorHex) {
		this.featureEnabledBackgroundColorHex = featureEnabledBackgroundColorHex;
	}

	public void setForegroundColorHex(final String foregroundColorHex) {
		this.foregroundColorHex = foregroundColorHex;
	}

	public void setHomeBackgroundColorHex(final String homeBackgroundColorHex) {
		this.homeBackgroundColorHex = homeBackgroundColorHex;
	}

	public void setNotificationIconColorHex(final String notificationIconColorHex) {
		this.notificationIconColorHex = notificationIconColorHex;
	}

	public void setNotificationIconImage(final String notificationIconImage) {
		this.notificationIconImage = notificationIconImage;
	}

	public void setValroVoStatCircleOutlineOnly(final boolean valroVoStatCircleOutlineOnly) {
		this.valroVoStatCircleOutlineOnly = valroVoStatCircleOutlineOnly;
	}

	public void setValroVoStatsCircleColorHex(final String valroVoStatsCircleColorHex) {
		this.valroVoStatsCircleColorHex = valroVoStatsCircleColorHex;
	}

	public void setSettingActiveColorHex(final String settingActiveColorHex) {
		this.settingActiveColorHex = settingActiveColorHex;
	}

	public void setSettingInactiveColorHex(final String settingInactiveColorHex) {
		this.settingInactiveColorHex = settingInactiveColorHex;
	}

	/**
	 * Accepts null. validate rejects null with its own message when the status-bar check is
	 * enabled.
	 */
	public void setStatusBarTextColor(String statusBarTextColor) {
		this.statusBarTextColor = statusBarTextColor;
	}

	public void setSwitchCircleDisabledColorHex(final String switchCircleDisabledColorHex) {
		this.switchCircleDisabledColorHex = switchCircleDisabledColorHex;
	}

	public void setSwitchCircleEnabledColorHex(final String switchCircleEnabledColorHex) {
		this.switchCircleEnabledColorHex = switchCircleEnabledColorHex;
	}

	public void setSwitchCircleEnabledTextHex(final String switchCircleEnabledTextHex) {
		this.switchCircleEnabledTextHex = switchCircleEnabledTextHex;
	}

	public void setSwitchTrackDisabledColorHex(final String switchTrackDisabledColorHex) {
		this.switchTrackDisabledColorHex = switchTrackDisabledColorHex;
	}

	public void setSwitchTrackEnabledColorHex(final String switchTrackEnabledColorHex) {
		this.switchTrackEnabledColorHex = switchTrackEnabledColorHex;
	}

	public void setToggleActiveBackgroundColorHex(final String toggleActiveBackgroundColorHex) {
		this.toggleActiveBackgroundColorHex = toggleActiveBackgroundColorHex;
	}

	public void setToggleActiveText(final String toggleActiveText) {
		this.toggleActiveText = toggleActiveText;
	}

	public void setToggleActiveTextColorHex(final String toggleActiveTextColorHex) {
		this.toggleActiveTextColorHex = toggleActiveTextColorHex;
	}

	public void setToggleInactiveBackgroundColorHex(final String toggleInactiveBackgroundColorHex) {
		this.toggleInactiveBackgroundColorHex = toggleInactiveBackgroundColorHex;
	}

	public void setToggleInactiveText(final String toggleInactiveText) {
		this.toggleInactiveText = toggleInactiveText;
	}

	public void setToggleInactiveTextColorHex(final String toggleInactiveTextColorHex) {
		this.toggleInactiveTextColorHex = toggleInactiveTextColorHex;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Compiled again on each call to validate.
		final Pattern pattern = Pattern.compile(HEX_PATTERN);

		// getDeclaredFields returns private and static fields of the runtime class but not
		// inherited ones. The JDK guarantees no order, so when several fields are invalid, which
		// one is reported first is not fixed.
		final Field[] fields = getClass().getDeclaredFields();
		for (final Field field : fields) {
			// contains is case-sensitive. HEX_PATTERN is declared here, but its upper-case "HEX"
			// does not match, so it is not checked.
			if (field.getName().contains("Hex") && !field.getName().equals("graphSeriesColorHexes")) {
				try {
					// Every field read here is private. Without setAccessible(true), get would
					// throw IllegalAccessException.
					field.setAccessible(true);
					final String value = String.valueOf(field.get(this));

					// Values that StringUtils.isEmpty reports empty skip the check; any other
					// value must match the whole pattern. "#F2efd8" and "#555" pass. "#FFFF" (four
					// digits) and "FFFFFF" (no hash) throw, naming the field.
					if (!StringUtils.isEmpty(value)) {
						if (!pattern.matcher(value).matches()) {
							throw new IllegalArgumentException("BrandingConfig - item=" + field.getName() + " is not valid color hex string");
						}
					}
				} catch (final IllegalAccessException e) {
					// Only the message of the access failure is carried over; the original
					// exception is not attached as the cause.
					throw new IllegalStateException(e.getMessage());
				}
			}
		}

		// When this returns false, any statusBarTextColor value, including null, passes
		// validation.
		if (ChartRenderer.isStatusBarTextCheckEnabled()) {
			// Null is tested first so that it gets its own message; contains would also return
			// false for it.
			if (this.statusBarTextColor == null) {
				throw new IllegalArgumentException("BrandingConfig - statusBarTextColor cannot be null");
			}

			if (!StatusBarTextColor.contains(this.statusBarTextColor)) {
				throw new IllegalArgumentException("BrandingConfig - statusBarTextColor must the name of a StatusBarTextColor.");
			}
		}
	}
}
