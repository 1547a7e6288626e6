/*
 * Holds the SIM-based gate for a service: an allowed mobile country code, an allowed network code
 * and a carrier-name regex, plus retry timings and the text of a user notification.
 * isAllowed(mccMnc, carrierName) requires both the code check and the carrier-name check to pass.
 * hasRestriction reports whether any criterion is set beyond the default match-all regex. validate
 * performs no checks, so any combination of values is accepted.
 */
package com.velledex.common.config;

import com.velledex.utilities.logging.MoboLogger;

import app.preferences.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class SimRestrictionConfig implements MoboConfigBase {
	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimRestrictionConfig.class.getSimpleName());
	/**
	 * Default carrier regex; hasRestriction treats it, like a null or empty regex, as no carrier
	 * restriction.
	 */
	public static final String DEFAULTMATCH_ALL_REGEX = ".*";
	
	/**
	 * Null means any MCC, and likewise null MNC means any MNC, in the private isAllowed.
	 */
	private String allowedMCC                         = null;
	private String allowedMNC                         = null;
	private String allowedCarrierNameRegex            = DEFAULTMATCH_ALL_REGEX;
	private boolean delayStartOnError                 = true;
	/**
	 * Defaults are 10,000 ms for the retry interval and 300,000 ms for the maximum.
	 */
	private long retryIntervalMillis                  = 10 * 1000L;
	private long maxRetryIntervalMillis               = 5 * 60 * 1000L;
	private String userNotificationTitle              = "SIM Restriction";
	private String userNotificationBody               = "This service is not enabled for the current SIM.";
	private String userNotificationCategoryIdentifier = null;

	public String getAllowedCarrierNameRegex() {
		return allowedCarrierNameRegex;
	}

	public String getAllowedMCC() {
		return allowedMCC;
	}

	public String getAllowedMNC() {
		return allowedMNC;
	}

	public long getMaxRetryIntervalMillis() {
		return maxRetryIntervalMillis;
	}

	public long getRetryIntervalMillis() {
		return retryIntervalMillis;
	}

	public String getUserNotificationBody() {
		return userNotificationBody;
	}

	public String getUserNotificationCategoryIdentifier() {
		return userNotificationCategoryIdentifier;
	}

	public String getUserNotificationTitle() {
		return userNotificationTitle;
	}

	/**
	 * True if MCC or MNC is non-empty, or the carrier regex is neither null, empty nor exactly
	 * ".*"; a regex such as ".+" still counts as a restriction.
	 */
	public boolean hasRestriction() {
		return !StringUtils.isNullOrEmpty(allowedMCC) ||
		       !StringUtils.isNullOrEmpty(allowedMNC) ||
		       !(StringUtils.isNullOrEmpty(allowedCarrierNameRegex) || DEFAULTMATCH_ALL_REGEX.equals(allowedCarrierNameRegex));
	}

	/**
	 * When neither code is configured, any input passes, including null; otherwise a null input or
	 * one shorter than 5 characters fails.
	 */
	private boolean isAllowed(String mccMnc) {
		boolean isAllowed = true;

		if ((allowedMCC != null || allowedMNC != null)) {
			if (mccMnc == null || mccMnc.length() < 5) {
				isAllowed = false;
			} else {
				// The first three characters are the MCC and the rest the MNC, so "310260" gives
				// MCC "310" and MNC "260", and each configured value must equal its part exactly.
				String mcc = mccMnc.substring(0, 3);
				String mnc = mccMnc.substring(3);

				isAllowed =
					(allowedMCC == null || allowedMCC.equals(mcc)) &&
					(allowedMNC == null || allowedMNC.equals(mnc));
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("isAllowed(mccMnc={}) isAllowed={}", mccMnc, isAllowed);
		}

		return isAllowed;
	}

	public boolean isAllowed(String mccMnc, String carrierName) {
		// && short-circuits, so the carrier-name check and its debug log are skipped when the code
		// check fails.
		return isAllowed(mccMnc) && isCarrierNameAllowed(carrierName);
	}

	/**
	 * A null or empty regex lets every name pass; otherwise a null or empty name fails even
	 * against ".*".
	 */
	private boolean isCarrierNameAllowed(String carrierName) {
		boolean isAllowed = true;

		if (!(allowedCarrierNameRegex == null || allowedCarrierNameRegex.isEmpty())) {
			if (carrierName == null || carrierName.isEmpty()) {
				isAllowed = false;
			} else {
				// Compiled on every call, so an invalid regex throws PatternSyntaxException here
				// rather than in validate; matches() requires the whole name to match, not a
				// substring.
				Pattern p = Pattern.compile(allowedCarrierNameRegex);
				Matcher m = p.matcher(carrierName);
				isAllowed = m.matches();
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("isCarrierNameAllowed({}) isAllowed={}", carrierName, isAllowed);
		}

		return isAllowed;
	}

	public boolean isDelayStartOnError() {
		return delayStartOnError;
	}

	public void setAllowedCarrierNameRegex(String allowedCarrierNameRegex) {
		this.allowedCarrierNameRegex = allowedCarrierNameRegex;
	}

	public void setAllowedMCC(String allowedMCC) {
		this.allowedMCC = allowedMCC;
	}

	public void setAllowedMNC(String allowedMNC) {
		this.allowedMNC = allowedMNC;
	}

	public void setDelayStartOnError(boolean delayStartOnError) {
		this.delayStartOnError = delayStartOnError;
	}

	public void setMaxRetryIntervalMillis(long maxRetryIntervalMillis) {
		this.maxRetryIntervalMillis = maxRetryIntervalMillis;
	}

	public void setRetryIntervalMillis(long retryIntervalMillis) {
		this.retryIntervalMillis = retryIntervalMillis;
	}

	public void setUserNotificationBody(String userNotificationBody) {
		this.userNotificationBody = userNotificationBody;
	}

	public void setUserNotificationCategoryIdentifier(String userNotificationCategoryIdentifier) {
		this.userNotificationCategoryIdentifier = userNotificationCategoryIdentifier;
	}

	public void setUserNotificationTitle(String userNotificationTitle) {
		this.userNotificationTitle = userNotificationTitle;
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
