/*
 * Keeps a preference-backed set of licenses awaiting resubscription and decides when a resubscribe
 * attempt is due. Each license is identified by a lowercase key made of its product id followed by
 * its license id. Marking and clearing copy the stored set into a new HashSet, change the copy and
 * write it back, and each skips the write when membership would not change. shouldResubscribe
 * combines a config rule for invisible licenses, the license's level and expiry, membership in the
 * set and the time since RESUBSCRIBE_TIME. It uses a separate retry interval while
 * RESUBSCRIBE_COMM_ERROR is set.
 */
package app.billing;

import com.velledex.ProductLicense;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ResubscribeTracker
{
	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ResubscribeTracker.class.getSimpleName());
	public final PreferenceService prefs;
    
    public ResubscribeTracker(PreferenceService prefs)
    {
        this.prefs = prefs;
    }

	/**
	 * Clear user's record of a license having been marked for resubscribe.
	 */
	public void clearResubscribe(ProductLicense license)
	{
		// Checking first avoids a preference write when the key is absent.
		if (isMarkedForResubscribe(license))
		{
			Set<String> ids = new HashSet<String>();
			ids.addAll(this.prefs.getStringSet(MelvinorPreference.LICENSES_TO_RESUBSCRIBE));
			ids.remove(resubscribeKey(license));
			this.prefs.putStringSet(MelvinorPreference.LICENSES_TO_RESUBSCRIBE,ids);
			LOGGER.warn("Clearing resubscribe for {}", license.getLicenseId());
		}
	}

	/**
	 * @return whether we have already logged this license in the user's prefs
	 */
	public boolean isMarkedForResubscribe(ProductLicense license)
	{

		Set<String> ids = this.prefs.getStringSet(MelvinorPreference.LICENSES_TO_RESUBSCRIBE);
		
		// A null stored set is treated as not marked.
		if ((ids != null) &&
		(ids.contains(resubscribeKey(license))))
		{
			return true;
		}

		return false;
	}

    public final String resubscribeKey(ProductLicense license)
    {
    // Example: product id "Pro" and license id "X1" give "prox1", so ids that differ only in case
    // map to one entry.
    return ((license.getProductId().toLowerCase() + license.getLicenseId().toLowerCase()));
    }

    /**
	 * Note in the user preferences that this license needs to be resubscribed.
	 */
	public void markForResubscribe(ProductLicense license)
	{


		// Marking twice leaves the stored set unchanged and logs nothing.
		if (!isMarkedForResubscribe(license))
		{
			Set<String> ids = new HashSet<String>();
			ids.addAll(this.prefs.getStringSet(MelvinorPreference.LICENSES_TO_RESUBSCRIBE));
			ids.add(resubscribeKey(license));
			this.prefs.putStringSet(MelvinorPreference.LICENSES_TO_RESUBSCRIBE, ids);
			LOGGER.warn("Will resubscribe {}", license.getLicenseId());
		}

	}

	/**
	 * @return true if the license has expired, is logged in prefs, and the resubscribe interval has been reached
	 */
	public boolean shouldResubscribe(ProductLicense license)
	{
		boolean resubscribe = false;
		boolean resubscribeIntervalReached = false;

		// This rule is checked first and overrides every later condition.
		if (!MoboConfigInstance.get().getGlobal().getBillingConfig().isAllowInvisibleLicenseResubscribe() && license.isInvisibleLicense())
		{
			LOGGER.warn("not allowing invisible license to resubscribe");

			return false;
		}

		// Only levels 200 and 300 with a positive expiration already in the past qualify; any
		// other level, or an expiration of zero or less, always yields false.
		if (((license.getLicenseLevel() == 200) || (license.getLicenseLevel() == 300)) &&
				(license.getLicenseExpirationDate() > 0) &&
					System.currentTimeMillis() > license.getLicenseExpirationDate())
		{
			long licenseResubscribeAttemptIntervalInMillis = MoboConfigInstance.get().getGlobal().getLicenseResubscribeAttemptIntervalInMillis();
			long communicationErrorRetryIntervalInMillis = MoboConfigInstance.get().getGlobal().getCommunicationErrorRetryIntervalInMillis();
			// When RESUBSCRIBE_TIME is 0 this equals the current time, which is why the zero case
			// is tested on its own below.
			long timesinceAttempt = System.currentTimeMillis() - this.prefs.getLong(MelvinorPreference.RESUBSCRIBE_TIME);

			// If it is marked for resubscribe
			if (isMarkedForResubscribe(license))
			{
				// && binds tighter than ||, so the comm-error interval counts only while the flag
				// is set. Example: attempt interval 86400000, comm-error interval 3600000, last
				// attempt 7200000 ms ago with the flag set: 7200000 >= 3600000, so the attempt is
				// due.
				if ((this.prefs.getLong(MelvinorPreference.RESUBSCRIBE_TIME) == 0) ||
					timesinceAttempt >= licenseResubscribeAttemptIntervalInMillis ||
					this.prefs.getBoolean(MelvinorPreference.RESUBSCRIBE_COMM_ERROR) &&
							timesinceAttempt >= communicationErrorRetryIntervalInMillis)
				{
					resubscribeIntervalReached = true;
				}
			}

            LOGGER.warn("ResubscribeIntervalReached: {} timesinceAttempt: {}, comm error: {}",
							resubscribeIntervalReached, timesinceAttempt,
							this.prefs.getBoolean(MelvinorPreference.RESUBSCRIBE_COMM_ERROR));

			if (resubscribeIntervalReached)
			{
				resubscribe = true;
			}
		}
		if (resubscribe)
		{
			LOGGER.warn("shouldResubscribe: true for {}", license.getLicenseId());
		}
		return resubscribe;
	}
}
