/*
 * Keeps the last subscriber validation result both in fields and in preferences, so the state
 * survives a restart. While the stored result is younger than the TTL, validation can be skipped.
 * The constructor reloads what updateFromResponse writes, including refreshTime, which
 * isCacheValid measures against.
 */
package billing.queryable.dish;

import com.velledex.common.billing.provider.dish.schema.VasValidationResponseJsonFields;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import org.slf4j.Logger;

public class SubscriberCache {
  public static final Logger logger = MoboLogger.INSTANCE.getLogger(SubscriberCache.class.getName());
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms.
   */
  public static long CACHE_TTL_MILLIS = 24 * 60 * 60 * 1000; //24hrs.

  public String subscriberId;
  public VasValidationResponseJsonFields.SUBSCRIBER_STATUS subscriberStatus;
  public long refreshTime;
  public VasValidationResponseJsonFields.CARRIER_STATUS carrierStatus;
  public PreferenceService prefs;

  public SubscriberCache(PreferenceService prefs) {
    this.prefs = prefs;
    this.subscriberId = prefs.getString(MelvinorPreference.DISH_SUBSCRIBER_ID);
    String lineId = prefs.getString(MelvinorPreference.DISH_SUBSCRIBER_LINE_ID);
    this.subscriberStatus = VasValidationResponseJsonFields.SUBSCRIBER_STATUS
        .fromInt(prefs.getInt(MelvinorPreference.DISH_SUBSCRIBER_STATUS));
    this.refreshTime = prefs.getLong(MelvinorPreference.DISH_REFRESH_TIME);
    this.carrierStatus = VasValidationResponseJsonFields.CARRIER_STATUS
        .fromInt(prefs.getInt(MelvinorPreference.DISH_CARRIER_STATUS));
  }

  /**
   * The cache is valid while less than the TTL has passed since refreshTime. A refreshTime of zero
   * makes the age equal to the current epoch millis, so such a cache is always stale.
   */
  public boolean isCacheValid() {
    long age = System.currentTimeMillis() - this.refreshTime;
    return age < CACHE_TTL_MILLIS;
  }

  /**
   * Stamps refreshTime first, then copies the id, both statuses and the phone number from the
   * response. Each value is written to prefs so that a later constructor reloads the same state.
   * Statuses are stored as their int values, which matches the fromInt reads in the constructor.
   */
  public void updateFromResponse(VasValidationResponseJsonFields response) {
    this.refreshTime = System.currentTimeMillis();
    String id = response.customer.subscriptionId;
    logger.warn("Updating subscriber cache ID: {}", id);
    this.subscriberId = id;
    this.subscriberStatus = VasValidationResponseJsonFields.SUBSCRIBER_STATUS.fromInt(response.subscriberStatus);
    this.carrierStatus = VasValidationResponseJsonFields.CARRIER_STATUS.fromInt(response.carrierStatus);

    this.prefs.putString(MelvinorPreference.DISH_SUBSCRIBER_ID, this.subscriberId);
    this.prefs.putString(MelvinorPreference.DISH_SUBSCRIBER_LINE_ID, response.customer.msisdn);
    this.prefs.putInt(MelvinorPreference.DISH_CARRIER_STATUS, this.carrierStatus.getValue());
    this.prefs.putInt(MelvinorPreference.DISH_SUBSCRIBER_STATUS, this.subscriberStatus.getValue());
    this.prefs.putLong(MelvinorPreference.DISH_REFRESH_TIME, this.refreshTime);
  }
}
