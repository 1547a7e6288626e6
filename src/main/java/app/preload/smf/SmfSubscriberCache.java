/*
 * Subscriber cache that keeps the last SubscriberInfo or the last lookup exception, guarded by one
 * lock shared by all instances. The exception getter and setter first refresh the expiry threshold
 * from LicenseRefresher, then drop the cached exception and the stored cache once isDateTimeValid
 * reports false. An exception is recorded only while no subscriber info is cached, and storing
 * non-null subscriber info clears any exception.
 */
package app.preload.smf;

import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.subscriber.SubscriberInfo;

import app.billing.LicenseRefresher;
import app.preferences.PreferenceService;
import billing.smf.provider.SubscriberCache;

import org.slf4j.Logger;

public class SmfSubscriberCache extends SubscriberCache {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SmfSubscriberCache.class.getSimpleName());

    public SubscriberInfo subscriberInfo = null;
    public Exception exception = null;
    /**
     * The lock is static, so every instance synchronizes on the same monitor.
     */
    public static final Object lock = new Object();

    public SmfSubscriberCache(final PreferenceService prefs) {
        super(prefs);
        reloadSubscriber();
    }

    @Override
    public long getUpdateTimeMillis() {
        // An update time is reported only when an exception is cached or a subscriber id is known;
        // otherwise the result is 0.
        if (exception != null || !subscriberId.isEmpty()) {
            return prefs.getLong(MelvinorPreference.SMF_SUBINFO_UPDATE_TIME_MILLS);
        }
        else {
            return 0L;
        }
    }

    public Exception getException() {
        reloadSubscriber();
        synchronized (lock) {
            invalidateIfExpired();
            Exception result = exception;
            // With no cached exception, a cached error message that matches the inactive-user
            // text, compared without regard to case, produces a new SmfErrorException on each
            // call.
            if (result == null && this.cachedErrorMessage.equalsIgnoreCase(SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText())) {
                result = new SmfErrorException(this.cachedErrorMessage);
            }
            logger.debug("smf: subscribercache: retrieving exception: {}", result);
            return result;
        }
    }
    public void setException(final Exception exception) {
        reloadSubscriber();
        SubscriberInfo current;
        synchronized (lock) {
            invalidateIfExpired();
            current = this.subscriberInfo;
        }
        // When subscriber info is already cached, the exception is dropped and the update time is
        // left unchanged.
        if (current == null) {
            synchronized(lock) {
                this.exception = exception;
                logger.warn("smf: subscriberCache: setException: {}", exception.getMessage());
                this.subscriberInfo = null;
                setUpdateTimeMillis(System.currentTimeMillis());
            }
        }
    }

    public void setSubscriberInfo(final SubscriberInfo subscriberInfo) {
        synchronized (lock) {
            this.subscriberInfo = subscriberInfo;
            String printMsg = "";
            if (this.subscriberInfo != null) {
                // Non-null info clears the exception and pushes its fields into the base cache.
                // Null only clears the info and keeps any exception.
                exception = null;
                printMsg = subscriberInfo.getBrand();
                update(printMsg, subscriberInfo.getSubscriberId(),
                        subscriberInfo.getAccountStatus(), subscriberInfo.getStatus(),
                        subscriberInfo.getAccountType(), subscriberInfo.getAccountSubtype());
            }
            // At debug level the whole info object is logged; otherwise only the brand is, or an
            // empty string for null.
            logger.warn("smf: subscribercache: setSubscriberInfo: {}", logger.isDebugEnabled()? subscriberInfo : printMsg);
        }
    }

    public final void reloadSubscriber() {
        thresholdMillis = LicenseRefresher.getQueryIntervalMillis(prefs);
    }

    public final void invalidateIfExpired() {
        // Expiry clears the exception and the base cache but leaves subscriberInfo in place.
        if (!isDateTimeValid()) {
            this.exception = null;
            clearCache(prefs);
            logger.debug("smf: subscriberCache invalidate!!! clear cache");
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        if (exception != null) {
            sb.append("CachedException: ").append(exception);
        }
        sb.append(super.toString());
        return sb.toString();
    }
}
