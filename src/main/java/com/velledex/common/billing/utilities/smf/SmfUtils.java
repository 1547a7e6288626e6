/*
 * Static helpers for SMF carrier billing that keep their state in a PreferenceService: the
 * active-subscriber flag and its timestamp, SOC verification and complimentary-period dates, and
 * the set of disabled billing method names. updateActiveSubscriber writes the flag and timestamp
 * that shouldQueryActiveUser reads later. activateSoc sets the complimentary end date and fallback
 * flag that getSocTrialExpiry checks and cuts short. Error handling runs from isRetryableErrorCode
 * through parseSystemCode into SmfSystemCode.getCode, while parseSmfDate and formatSmfDate convert
 * between epoch millis and the two SMF date text forms.
 */
package com.velledex.common.billing.utilities.smf;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.billing.LicenseRefresher;
import app.client.Cursorable;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.LicenseDao;
import app.util.ChartRenderer;
import app.preferences.StringUtils;
import app.preferences.PreferenceService;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class SmfUtils {

	public static Logger logger = MoboLogger.INSTANCE.getLogger(SmfUtils.class.getName());

    /**
     * Public and mutable; disableSmf reads it on each call to find the configured billing method
     * whose name contains it, ignoring case.
     */
    public static String carrierName = "SPRINT";

    public enum SimulateSmfExceptions {
		NONE,
		RETRIABLE_GENERIC,
		UNRETRIABLE_GENERIC,
		AUTH,
		MISSING_PARAMETER
	}
    
	/**
	 * Selects the pattern in parseSmfDate and formatSmfDate; for DIGITAL_RIGHT the two directions
	 * use different patterns.
	 */
	public enum SMF_DATE_FORMAT {
		DIGITAL_RIGHT,
		SOC_INFO
	}

    //not translatable
    public enum GENERIC_ERROR_MESSAGES {
		/**
		 * Each constant carries fixed text returned by getText; most are short keys, while
		 * SOC_ALREADY_ADDED holds a full sentence.
		 */
		INSUFFICIENT_FUNDS("insufficient_funds"), 
		SOC_ALREADY_EXPIRED("soc_already_expired"),
		SOC_NOT_ACTIVE("soc_not_active"),
        SOC_ALREADY_ADDED("The services requested to be added already exist on the subscriber"),
		SOC_ALREADY_ACTIVE("soc_already_active"),
        INACTIVE_USER("subscriber_inactive");
		
		private String text;
		GENERIC_ERROR_MESSAGES(String text) {
			this.text = text;
		}
		
		public String getText() {
			return text;
		}
	}
	
    /**
     * Moves the SOC verification date to now plus the configured number of days and stores it both
     * in preferences and as the license expiration; with 30 days, both become now plus 30 days in
     * millis. The cancelled date is reset to 0, and the same license object is changed in place
     * and returned.
     */
    public static ProductLicense activateSoc(PreferenceService networkState, ProductLicense license, boolean userIntendedPurchase) {
		Calendar currentTime = Calendar.getInstance();
		int socVerifyDays = MoboConfigInstance.get().getGlobal().getSocVerificationIntevalDays();
		currentTime.add(Calendar.DATE, socVerifyDays);
		long newSocVerifyDate = currentTime.getTimeInMillis();
		
		logger.warn("SOC activateSoc new exp: {}", newSocVerifyDate);
		networkState.putLong(MelvinorPreference.SOC_VERIFY_DATE, newSocVerifyDate);
		//update the license expiration date
		license.setLicenseExpirationDate(newSocVerifyDate, true);
		license.setCancelledDate(0);

		// if the user intended a purchase, activate the complimentary period
		if (userIntendedPurchase){
    		networkState.putLong(MelvinorPreference.SOC_COMPLIMENTARY_END_DATE, newSocVerifyDate );
    		networkState.putBoolean(MelvinorPreference.SOC_FALLBACK_USED, true);
		}
		return license;
    }
    	/**
	 * if current date - last checked < minimum interval, then we don't have to worry about sending this indeterminate value
	 * to the UI
	 */
	public static boolean shouldQueryActiveUser(PreferenceService networkState) {
		// True when the interval is 0, when the stored user is active, or when more than the
		// interval has passed since updateActiveSubscriber last wrote the timestamp. With an
		// interval of 3600000 and a timestamp two hours old, 7200000 > 3600000 gives true. An
		// inactive user still inside the interval gives false.
		boolean queryUser = false;
		long userUIQueryInterval = MoboConfigInstance.get().getGlobal().getBillingConfig().getInactiveUserUIQueryIntervalMillis();
		if (userUIQueryInterval == 0 || isSmfActiveUser(networkState)){
			queryUser = true;
		}
		else {
			long timestamp =  networkState.getLong(MelvinorPreference.SMF_ISACTIVEUSER_TIMESTAMP);
			if ((System.currentTimeMillis() - timestamp) > userUIQueryInterval){
				queryUser = true;
			}
		}
		return queryUser;
	}
	
	//enabled == whether this SOC license is available
	public static boolean changeSocLicenseAvailability(Cursorable iron, ProductLicense license, boolean enabled) {
		boolean result = false;
		// The argument must be both a BaseDao and a LicenseDao, since it is cast to each, and the
		// database is opened before the update.
		try {
			((BaseDao) iron).openDatabase();
			
			((LicenseDao) iron).setProviderEnabled(license, enabled);
			result = true;
		}
		catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		
		((BaseDao)iron).checkDatabase();
		logger.warn("changeSocLicenseAvailability to: {} updated: {}", enabled, result);
		return result;
	}
    
    /**
     * Parses text in the chosen pattern to epoch millis; text that does not match raises a
     * ParseException, which propagates to the caller.
     */
    public static long parseSmfDate(String date, SMF_DATE_FORMAT format) throws ParseException {
    	Date result = null;
    	
    	switch (format){
    		case DIGITAL_RIGHT:
    			// hh is the 12-hour clock field, z accepts a zone name, and Locale.US fixes the
    			// day and month names.
    			result =  new SimpleDateFormat("EE, dd MMM yyyy hh:mm:ss z", Locale.US).parse(date);
    			break;
    		case SOC_INFO:
        		result =  new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        		break;
    		default:
    			logger.error("Date format not available for conversion: {}", date);
    			return 0L;
    	}

    	return result.getTime();
    }
    
    public static String formatSmfDate(long date, SMF_DATE_FORMAT format) {
    	String result = null;
    	
    	if (format.equals(SMF_DATE_FORMAT.DIGITAL_RIGHT)){
	    	SimpleDateFormat sdf1 = null;
			//format for digital right
			sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			result = sdf1.format(new Date(date));
			
			//insert a colon before the last 2 digits of the zone offset
			result = result.substring(0, result.length() -2) + ":" + result.substring(result.length()-2);
    	}
    	else if (format.equals(SMF_DATE_FORMAT.SOC_INFO)){
			logger.warn("convertToSmfTimestampFromMillisTimestamp {}", date);
			SimpleDateFormat smfFmt = new SimpleDateFormat("yyyy-MM-dd");
			result = smfFmt.format(new Date(date));
		}
	
    	else {
    		logger.error("SMF date format not found: {}", date);
    	}
    	
		return result;
	}

    /**
     * Add the SMF billing method to the set of disabled billing methods
     * @param networkState-- preferences to store the pref in
     */
    public static void disableSmf(PreferenceService networkState) {
        logger.warn("DLP disableSMF");
        Set<String> disables = networkState.getStringSet(MelvinorPreference.DISABLED_BILLING_METHODS);
        Map<?, String> methods = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods();
        ProductBillingMethod smfBillingMethod = null;
        // Takes the first configured value that contains carrierName in any case. With SPRINT
        // (length 6) and SPRINT_PREMIUM_SERVICE (length 22), lastOffset is 16 and regionMatches
        // succeeds at offset 0. A name shorter than the carrier gives a negative lastOffset, so
        // the inner loop does not run.
        for (String name : methods.values()) {
            // case-insensitive search for the carrier name
            boolean matches = false;
            String carrier = SmfUtils.carrierName;
            if (name != null && carrier != null) {
                int length = carrier.length();
                int lastOffset = name.length() - length;
                for (int offset = 0; offset <= lastOffset; offset++) {
                    if (name.regionMatches(true, offset, carrier, 0, length)) {
                        matches = true;
                        break;
                    }
                }
            }
            if (matches) {
                // valueOf needs the configured value to equal a ProductBillingMethod constant
                // exactly, including case, or it throws IllegalArgumentException.
                smfBillingMethod = ProductBillingMethod.valueOf(name);
                break;
            }
        }
        // Adds the name only if absent, so repeated calls leave the set unchanged.
        if (!disables.contains(smfBillingMethod.name())) {
            logger.warn("DLP shouldQueryProvider: SMF disabled add: {} to disabledBillingMethods", smfBillingMethod.name());
            networkState.addToStringSet(MelvinorPreference.DISABLED_BILLING_METHODS, smfBillingMethod.name());
        } else {
            logger.warn("DLP shouldQueryProvider: SMF already disabled");
        }
    }
    
    /**
     * Keeps the first 9 characters; a shorter code makes substring throw and is returned
     * unchanged. So ERR-5001234 becomes ERR-50012, while ERR-500 stays ERR-500.
     */
    public static String truncateSystemCode(String systemCode) {
    	try {
    		systemCode = systemCode.substring(0, 9);
    	}
    	catch (StringIndexOutOfBoundsException e) {
    		//do nothing if invalid length
    	}
    	return systemCode;
    }
    
    /**
     * Null or non-numeric input makes Integer.valueOf throw NumberFormatException, which is logged
     * and gives UNKNOWN; ERR-500 yields UNKNOWN, while 9005 yields
     * PURCHASE_AUTHORIZATION_FAILED_INTERNALLY.
     */
    public static SmfSystemCode parseSystemCode(String systemCode) {
    	SmfSystemCode code = SmfSystemCode.UNKNOWN;
    	
    	try {
	    	int intCode = Integer.valueOf(systemCode);
	    	code = SmfSystemCode.getCode(intCode);
    	}
    	catch (NumberFormatException e) {
    		logger.error("error getting system code for string {}", systemCode);
    	}
    	return code;
    }
    
    public static boolean isSmfActiveUser(PreferenceService network) {
		boolean result = false;
		result = network.getBoolean(MelvinorPreference.SMF_ISACTIVEUSER);
		return result;
	}
    

    public static boolean isPastSmfCutOff() {
    	boolean result = false;
    	if (MoboConfigInstance.get().getGlobal().getBillingConfig().isSmfCutOff()){
    		logger.debug("isSmfDisabled: past cut off date");
    		result = true;
    	}
    	else {
    		logger.debug("isSmfDisabled: not past cut off date");
    	}
    	return result;
    }
    
    /**
     * 
     * @param errorCode SMF error code
     * @param systemCode - system code returned with the error, may be null
     * @return whether the request should be retried
     */
    public static boolean isRetryableErrorCode(int errorCode, String systemCode) {

		boolean isRetriable = false;
		
		logger.warn("smf:isRetryableErrorCode: {} systemCode: {}", errorCode, systemCode);

		if (StringUtils.isNotEmpty(systemCode)) {
			//system codes of the form ERR-5xx are retriable
			isRetriable = systemCode.matches("ERR-5\\d\\d$");
		}

		// Only if the system code did not already allow a retry does the error code decide: 2, 8
		// and 9 retry, 4 is judged by system code, and any other value stays false.
		if (!isRetriable) {
			switch (errorCode) {
				case 2:
				case 8:
				case 9:
					isRetriable = true;
					break;

				case 4:
					// An empty but non-null system code takes this branch and parses to UNKNOWN.
					if (systemCode != null) {
						logger.warn("systemCode: " + systemCode);
						try {
							SmfSystemCode smfCode = SmfUtils.parseSystemCode(systemCode);
							// Only PURCHASE_AUTHORIZATION_FAILED_INTERNALLY makes error 4
							// retriable. The listed refusals, and unlisted constants such as
							// UNKNOWN or SOC_NOT_AVAILABLE, leave the value false.
							switch (smfCode) {
								//*** allow ***
								case PURCHASE_AUTHORIZATION_FAILED_INTERNALLY:
									isRetriable = true;
									break;

								//*** disallow retry ***
								case INVALID_MDN:
								case INVALID_MDN_LENGTH:
								case INVALID_USER_ID_TYPE:
								case MSO_CODE_MISSING:
								case NO_NAI:
								case REFUND_CODE_ARGUMENT_MISSING:
								case ID_REQUEST_ARGUMENT_INCORRECT:
								case INVALID_REFUND_CODE:
									isRetriable = false;
									break;

								case USER_DOES_NOT_EXIST:
								case MAKE_PAYMENT_ON_ACCOUNT:
								case NOT_AUTHORIZED_FOR_PURCHASES:
								case PCS_SERVICE_DISABLED:
								case PRODUCT_ALREADY_OWNED:
								case NO_SUBSCRIPTION_TO_PRODUCT:
								case NO_ACTIVE_SUBSCRIPTION_TO_PRODUCT:
								case MONTHLY_REFUND_LIMIT_REACHED:
								case YEARLY_REFUND_LIMIT_REACHED:
								case YEARLY_CONTENT_REFUND_LIMIT_REACHED:
									isRetriable = false;
									break;

								case DEVICE_NOT_FOUND:
								case SUSPENDED_MDN:
									isRetriable = false;
									break;

								case DEVICE_IMPROPERLY_PROVISIONED:
									isRetriable = false;
									break;

								case PRODUCT_ID_REQUEST_ARGUMENT_INCORRECT:
								case LICENSE_ID_REQUEST_ARGUMENT_INCORRECT:
								case PRODUCT_VERSION_NOT_AVAILABLE:
									isRetriable = false;
									break;
							}
						} catch (NumberFormatException e) {
							logger.error("error trying to use systemCode: " + e);
						}

					} else {
						// With error 4 and no system code, ChartRenderer.shouldRetryInternalError
						// makes the retry choice.
						if (ChartRenderer.shouldRetryInternalError()) {
							logger.warn("Smf: Smf internal error detected with no system code.  Retry");
							isRetriable = true;
						}
					}
					break;
			}//switch errorcode
		}//if !isRetriable
		return isRetriable;
    }
    
    /**
     * True only when the disabled set holds SPRINT_PREMIUM_SERVICE or SPRINT_PREMIUM_SERVICE_IOS
     * by exact name; other disabled names or an empty set give false.
     */
    public static boolean isSmfBillingDisabled(PreferenceService network) {
        boolean result = false;
        Set<String> disables = network.getStringSet(MelvinorPreference.DISABLED_BILLING_METHODS);
        
        if (!disables.isEmpty()) {        	
        	if (disables.contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE.name()) || 
            		disables.contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE_IOS.name())) {
                logger.debug("isSmfDisabled: disabled");
                result = true;
            }
        }
        return result;
    }
    
   
    /**
     * Due only when strictly more than LicenseRefresher's interval has passed since
     * SERVICE_PLAN_VERIFY_DATE; with an interval of 86400000 and a last check 90000000 ms ago, the
     * check is due.
     */
    public static boolean isServicePlanCheckDue(PreferenceService network) {
    	long last = network.getLong(MelvinorPreference.SERVICE_PLAN_VERIFY_DATE);
    	boolean servicePlanCheckDue = false;
    	
		final long now = System.currentTimeMillis();
		long queryInterval = LicenseRefresher.getQueryIntervalMillis(network);
		long sinceLastCheckin = now - last;
		logger.warn("BP: query interval: {} millis Since last checkin: {}", queryInterval, sinceLastCheckin);
		if (sinceLastCheckin > queryInterval){
			servicePlanCheckDue = true;
		}
		
    	return servicePlanCheckDue;
    }
    
	/**
	 * Returns the SOC expiry as yyyy-MM-dd text. If a complimentary period with the fallback flag
	 * is still running, it ends now: both dates become the current time, LICENSE_ACTIVE becomes
	 * false, and today's date is returned. SOC_FALLBACK_USED stays set, but a later call finds the
	 * end date no longer in the future and returns the license expiration.
	 */
	public static String getSocTrialExpiry(PreferenceService network, ProductLicense license) {
    	String result = null;
    	logger.warn("IsSocTrialActive");
    	
    	//if the complimentary period is still running and the fallback was used, end it now
    	if (network.getLong(MelvinorPreference.SOC_COMPLIMENTARY_END_DATE) > System.currentTimeMillis()){
    		if (network.getBoolean(MelvinorPreference.SOC_FALLBACK_USED)){
    			logger.warn("SOC: unsubscribed during trial period");
    			long newTime = System.currentTimeMillis();
    			
    			network.putLong(MelvinorPreference.SOC_COMPLIMENTARY_END_DATE, newTime);
    			network.putLong(MelvinorPreference.SOC_VERIFY_DATE, newTime);

    			result = SmfUtils.formatSmfDate(System.currentTimeMillis(), SMF_DATE_FORMAT.SOC_INFO);
    			network.putBoolean(MelvinorPreference.LICENSE_ACTIVE, false);
    		}
    	}
    	if (result == null){	
    		result = SmfUtils.formatSmfDate(license.getLicenseExpirationDate(), SMF_DATE_FORMAT.SOC_INFO);
    	}
    	
    	return result;
    }
    

	/**
	 * Stamps the current time with the flag, so an inactive user restarts the wait before
	 * shouldQueryActiveUser returns true again.
	 */
	public static void updateActiveSubscriber(PreferenceService network, boolean active) {
		logger.warn("UpdateActiveSubscriber: {}", active);
		network.putBoolean(MelvinorPreference.SMF_ISACTIVEUSER, active);
		//used by shouldQueryActiveUser
		network.putLong(MelvinorPreference.SMF_ISACTIVEUSER_TIMESTAMP, System.currentTimeMillis());
	}
}
