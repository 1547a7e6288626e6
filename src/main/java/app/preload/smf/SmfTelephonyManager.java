/*
 * Telephony manager that takes identity values from SmfService instead of the platform. The device
 * id joins the phone type name to the SMF brand id, and the subscription and device identifiers
 * come from the SMF account id. hasProvider reports whether to wait for the READ_PHONE_STATE
 * permission, asking SmfService only after the cheaper local checks fail to settle it. Several
 * overrides return fixed values.
 */
package app.preload.smf;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.AndroidTelephonyManager;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;

import app.cache.manager.PermissionListener;
import app.preferences.PreferenceService;
import billing.smf.provider.SmfService;
import app.preferences.StringUtils;

public class SmfTelephonyManager extends AndroidTelephonyManager {
    public SmfService smfManager;

    public SmfTelephonyManager(final Context context, final TelephonyManager tm, final PreferenceService prefs,
                               final PermissionListener me, final SmfService smfManager) {
        super(context, tm, prefs, me);
        this.smfManager = smfManager;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean hasProvider(final String key) {
        logger.warn("SmfTelephonyManager: needToWaitForPhoneStatePermission...");
        // A result of 0 is PackageManager.PERMISSION_GRANTED, so a granted permission means there
        // is no wait.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
            return false;
        }

        // A non-empty key together with a stored agent GUID also means there is no wait.
        if (!StringUtils.isNullOrEmpty(key) && !this.preferences.getString(MelvinorPreference.MMC_AGENT_GUID).isEmpty()) {
            return false;
        }

        // Once the user has been prompted, this never waits.
        if (this.preferences.getBoolean(MelvinorPreference.USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM)) {
            return false;
        }

        logger.warn("SmfTelephonyManager: isMissingReadPhoneStatePermission?");
        // The account id call works as a probe: the result is true only when it throws an
        // SmfWrappedException whose inner MissingParameterException lists READ_PHONE_STATE. Any
        // other exception is logged and ends in false.
        try {
            this.smfManager.getAccountId(false);
            logger.warn("isMissingReadPhoneStatePermission - NO");
        } catch (SmfWrappedException e) {
            if (e.getInnerException() instanceof MissingParameterException) {
                final MissingParameterException mpe = (MissingParameterException) e.getInnerException();
                if (!mpe.getMissingPermissions().isEmpty()) {
                    for (String perm : mpe.getMissingPermissions()) {
                        if (perm.equals("android.permission.READ_PHONE_STATE")) {
                            logger.warn("SmfTelephonyManager: Missing Read Phone State permissions - wait");
                            return true;
                        }
                    }
                }
            }
            logger.warn("isMissingReadPhoneStatePermission - fell thru");
        } catch (Exception e) {
            logger.error("isMissingReadPhoneStatePermission: error", e);
        }
        return false;
    }

    @Override
    public boolean isRooted() {
        return true;
    }

    @Override
    public boolean isProviderEnabled(final String key) {
        // The result is true for null, empty, or the literal "NULL" in any case, which matches the
        // placeholder that getCheckedDeviceId returns when the lookup fails.
        return key == null || key.equalsIgnoreCase("NULL") || key.length() <= 0;
    }

    @Override
    public String getDeviceId() {
        return getCheckedDeviceId(false, false);
    }

    @Override
    public String getCheckedDeviceId(boolean singleQuotes, boolean allowSuspiciousValues) {
        // "NULL" stays the result if the brand id lookup throws. A phone type name P and brand id
        // B give "P-B", while a null or empty brand id is returned as it is.
        String did = "NULL";

        try {
            did = smfManager.getBrandId(singleQuotes);
            if (did != null && !did.isEmpty()) {
                did = app.telephony.PhoneTypes.toName(this.telephonyManager.getPhoneType()) + "-" + did;
            }
        }
        catch (NotFoundException e) {
            logger.debug("MEID not available from SMF");
        }
        catch (Exception ex) {
            logger.error("error", ex);
        }

        return did;
    }

    @Override
    public String getProviderValue(String key) {
        return null;
    }

    @Override
    public String getDeviceIdentifier(final boolean cached) {
        String identifier = null;
        try {
            // The cached flag is passed through to SmfService; on any exception the error is
            // logged and null is returned.
            identifier = smfManager.getAccountId(cached);
        } catch (Exception e) {
            logger.error("error", e);
        }

        return identifier;
    }

    @Override
    public boolean isMobile() {
        return true;
    }

    @Override
    public String getSubscriptionId() {
        String identifier = null;
        try {
            // This always asks for the uncached account id, and returns null after logging when
            // the lookup fails.
            identifier = smfManager.getAccountId(false);
        } catch (Exception e) {
            logger.error("error", e);
        }
        return identifier;
    }

    @Override
    public String getStatus(boolean param) {
        // Returns the same value as getDeviceId.
        return getCheckedDeviceId(false, false);
    }
}
