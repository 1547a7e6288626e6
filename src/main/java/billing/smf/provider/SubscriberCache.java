/*
 * Mirrors SMF subscriber info in preferences. The constructor loads every field from preferences.
 * update writes each value to both the field and its preference and stamps the update time, and
 * isDateTimeValid judges freshness from that stamp. Fields are a snapshot taken at construction,
 * while the stamp is reread from preferences on each call, so another instance's update is seen
 * only through the stamp.
 */
package billing.smf.provider;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.billing.LicenseRefresher;
import app.preferences.PreferenceService;
import app.util.text.TextBuilders;

import org.slf4j.Logger;

public class SubscriberCache {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(SubscriberCache.class.getName());
    // can override this default value
    public long thresholdMillis = 24 * 60 * 60 * 1000L;
    public String subscriberId;
    public String brand;
    public String accountStatus;
    public String status;
    public String accountType;
    public String accountSubType;
    /**
     * Loaded, cleared and printed, but update never writes it.
     */
    public String xpStatus;
    public String cachedErrorMessage;
    public PreferenceService prefs;
    public SubscriberCache(PreferenceService prefs) {
        this.prefs = prefs;

        this.subscriberId = prefs.getString(MelvinorPreference.SMF_SUBINFO_SUBID);
        this.brand = prefs.getString(MelvinorPreference.SMF_SUBINFO_BRAND);
        this.accountStatus = prefs.getString(MelvinorPreference.SMF_SUBINFO_ACCT_STATUS);
        this.status = prefs.getString(MelvinorPreference.SMF_SUBINFO_STATUS);
        this.accountType = prefs.getString(MelvinorPreference.SMF_SUBINFO_ACCT_TYPE);
        this.accountSubType = prefs.getString(MelvinorPreference.SMF_SUBINFO_ACCT_SUB_TYPE);
        this.xpStatus = prefs.getString(MelvinorPreference.SMF_SUBINFO_XP_STATUS);
        this.cachedErrorMessage = prefs.getString(MelvinorPreference.SMF_SUBINFO_CACHED_ERROR_MESSAGE);

        thresholdMillis = LicenseRefresher.getQueryIntervalMillis(prefs);
    }

    /**
     * Writes preferences only, so live instances keep their fields, and the brand preference is
     * not among the keys reset. Both timestamps go to zero, which makes isDateTimeValid false.
     */
    public static void clearCache(PreferenceService prefs) {
        prefs.putString(MelvinorPreference.SMF_SUBINFO_SUBID, "");
        prefs.putString(MelvinorPreference.SMF_SUBINFO_ACCT_STATUS, "");
        prefs.putString(MelvinorPreference.SMF_SUBINFO_STATUS, "");
        prefs.putString(MelvinorPreference.SMF_SUBINFO_ACCT_TYPE, "");
        prefs.putString(MelvinorPreference.SMF_SUBINFO_ACCT_SUB_TYPE, "");
        prefs.putString(MelvinorPreference.SMF_SUBINFO_CACHED_ERROR_MESSAGE, "");
        prefs.putString(MelvinorPreference.SMF_SUBINFO_XP_STATUS, "");
        prefs.putLong(MelvinorPreference.SMF_SUBINFO_UPDATE_TIME_MILLS, 0L);
        prefs.putLong(MelvinorPreference.SMF_ISACTIVEUSER_TIMESTAMP, 0L);
    }

    public long getUpdateTimeMillis() {
        return prefs.getLong(MelvinorPreference.SMF_SUBINFO_UPDATE_TIME_MILLS);
    }

    /**
     * Worked example with the one-day threshold: a stamp one hour old gives 3,600,000 <
     * 86,400,000, so it is valid, while a zero stamp is never valid. A stamp in the future gives a
     * negative age and also counts as valid.
     */
    public boolean isDateTimeValid() {
        boolean isValid = getUpdateTimeMillis() > 0 &&
            (System.currentTimeMillis() - getUpdateTimeMillis() < thresholdMillis);
        log.warn("smf: subscribercache isDateTimeValid: {} threshold: {}", isValid, thresholdMillis);
        return isValid;
    }

    /**
     * Storing an error also renews the stamp, so a cached error counts as fresh data for the full
     * threshold.
     */
    public void setCachedErrorMessage(String cachedErrorMessage) {
        this.cachedErrorMessage = cachedErrorMessage;
        prefs.putString(MelvinorPreference.SMF_SUBINFO_CACHED_ERROR_MESSAGE, this.cachedErrorMessage);
        setUpdateTimeMillis(System.currentTimeMillis());
    }

    public void setUpdateTimeMillis(long updateTimeMillis) {
        prefs.putLong(MelvinorPreference.SMF_SUBINFO_UPDATE_TIME_MILLS, updateTimeMillis);
    }

    public void update(String brand, String subscriberId, String accountStatus, String status, String accountType, String accountSubType) {
        this.brand = brand;
        prefs.putString(MelvinorPreference.SMF_SUBINFO_BRAND, brand);

        this.subscriberId = subscriberId;
        prefs.putString(MelvinorPreference.SMF_SUBINFO_SUBID, subscriberId);

        this.accountStatus = accountStatus;
        prefs.putString(MelvinorPreference.SMF_SUBINFO_ACCT_STATUS, accountStatus);

        // A test preference forces status "C" before it is stored.
        if(prefs.getBoolean(MelvinorPreference.TEST_INACTIVE_AGENT_STATUS)) {
            status = "C";
        }

        this.status = status;
        prefs.putString(MelvinorPreference.SMF_SUBINFO_STATUS, status);

        this.accountType = accountType;
        prefs.putString(MelvinorPreference.SMF_SUBINFO_ACCT_TYPE, accountType);

        this.accountSubType = accountSubType;
        prefs.putString(MelvinorPreference.SMF_SUBINFO_ACCT_SUB_TYPE, accountSubType);

        // Stamps the time, then clears the cached error, which stamps it again; a successful
        // update thus drops any earlier error.
        setUpdateTimeMillis(System.currentTimeMillis());
        setCachedErrorMessage("");
    }

    @Override
    public String toString() {

        return TextBuilders.newStringBuilder("id: ").append(subscriberId)
                .append("\nbrand: ").append(brand)
                .append("\naccountStatus: ").append(accountStatus)
                .append("\nstatus: ").append(status)
                .append("\naccountType: ").append(accountType)
                .append("\naccountSubType: ").append(accountSubType)
                .append("\nxpStatus: ").append(xpStatus)
                .append("\nerrorMessage: ").append(cachedErrorMessage)
                .append("\nupdateTime: ").append(prefs.getLong(MelvinorPreference.SMF_SUBINFO_UPDATE_TIME_MILLS)).toString();
    }
}
