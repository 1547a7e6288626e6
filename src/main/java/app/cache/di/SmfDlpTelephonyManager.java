/*
 * Telephony device info that hands every call to one of two managers: SmfTelephonyManager when SMF
 * billing is enabled, and RealMdnTelephonyManager otherwise. Before each delegated call it runs
 * verifyCurrentTelephonyManager, which asks the SMF service for an active subscription. When there
 * is none, or the user is inactive, it falls back to the line-number manager. In this class the
 * switch only goes one way, so once the line-number manager is chosen it stays.
 */
package app.cache.di;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.velledex.cacheengine.AndroidTelephonyManager;
import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.utilities.exceptions.MissingPermissionException;

import app.agent.TelephonyDeviceInfo;
import app.cache.manager.PermissionListener;
import billing.smf.provider.SmfService;
import app.preferences.Assertions;
import app.preferences.PreferenceService;
import app.preload.smf.SmfTelephonyManager;
import app.preferences.StringUtils;

import java.util.List;

public class SmfDlpTelephonyManager extends AndroidTelephonyManager implements TelephonyDeviceInfo {

    /**
     * Current target of all delegated calls; after construction it is replaced only by
     * switchToDlpTelephonyManager.
     */
    public TelephonyDeviceInfo delegate;
    public SmfService dlpVerifier;
    /**
     * Kept so that a fallback manager can be built later with the same system telephony manager.
     */
    public TelephonyManager telephonyManager2;

    public SmfDlpTelephonyManager(Context context, TelephonyManager telephonyManager, PreferenceService preferences, PermissionListener permissionHandler, SmfService dlpVerifier) {
        super(context, telephonyManager, preferences, permissionHandler);
        this.dlpVerifier = dlpVerifier;
        this.telephonyManager2 = telephonyManager;
        // Disabled billing picks the line-number manager from the start, though each verification
        // still queries dlpVerifier.
        if (SmfUtils.isSmfBillingDisabled(preferences)) {
            logger.warn("SmfTelephonyManager is disabled, use AndroidDlpTelephonyManager instead.");
            this.delegate = new RealMdnTelephonyManager(context, telephonyManager, this.preferences, permissionHandler);
        } else{
            this.delegate = new SmfTelephonyManager(context, telephonyManager, preferences, permissionHandler,dlpVerifier);
        }
    }

    @Override
    public String getProviderValue(String key) {
        // Each getter verifies first, so a call can swap the delegate before the delegate is used.
        verifyCurrentTelephonyManager(false);
        logger.warn("SmfDlpProviderTelephonyManager getLine1PhoneNumber: currentTelephonyManagerAPI = {}", delegate.getClass().getName());
        String value = delegate.getProviderValue(key);
        return value;
    }


    @Override
    public List<String> getProviderNames() {
        verifyCurrentTelephonyManager(false);
        List<String> ret =  delegate.getProviderNames();
        return ret;
    }

    @Override
    public boolean hasProvider(String key) {
        verifyCurrentTelephonyManager(false);
        return delegate.hasProvider(key);
    }

    @Override
    public boolean isProviderEnabled(String key) {
        verifyCurrentTelephonyManager(false);
        return delegate.isProviderEnabled(key);
    }

    @Override
    public String getDeviceId() {
        verifyCurrentTelephonyManager(false);
        // getDeviceId is answered by the delegate's getStatus, without a forced refresh.
        return delegate.getStatus(false);
    }

    @Override
    public boolean isRooted() {
        verifyCurrentTelephonyManager(false);
        return delegate.isRooted();
    }

    @Override
    public String getOsVersion() {
        verifyCurrentTelephonyManager(false);
        return delegate.getOsVersion();
    }

    @Override
    public String getModelName() {
        verifyCurrentTelephonyManager(false);
        return delegate.getModelName();
    }

    @Override
    public String getSubscriptionId() {
        verifyCurrentTelephonyManager(false);
        // getSubscriptionId maps to the delegate's getDeviceIdentifier, without a forced refresh.
        return delegate.getDeviceIdentifier(false);
    }

    @Override
    public String getImei() {
        verifyCurrentTelephonyManager(false);
        return delegate.getImei();
    }

    @Override
    public String getDeviceIdentifier(boolean forceRefresh) {
        // Only this method and getStatus pass forceRefresh through to verification and the
        // delegate; the others always pass false.
        verifyCurrentTelephonyManager(forceRefresh);
        return delegate.getDeviceIdentifier(forceRefresh);
    }

    @Override
    public List<String> getNetworkTypes() {
        verifyCurrentTelephonyManager(false);
        return delegate.getNetworkTypes();
    }

    @Override
    public boolean isConnected() {
        verifyCurrentTelephonyManager(false);
        return delegate.isConnected();
    }

    @Override
    public boolean isMobile() {
        verifyCurrentTelephonyManager(false);
        return  delegate.isMobile();

    }

    @Override
    public String getStatus(boolean forceRefresh) {
        verifyCurrentTelephonyManager(forceRefresh);
        return delegate.getStatus(forceRefresh);
    }

    @Override
    public String getLocale() {
        verifyCurrentTelephonyManager(false);
        return delegate.getLocale();
    }

    // Falls back to the line-number based manager unless it is already in use.
    public final void switchToDlpTelephonyManager() {
        // An existing line-number delegate is kept rather than rebuilt, so repeated calls create
        // no new instance.
        if ((delegate instanceof RealMdnTelephonyManager)) {
            logger.debug("SmfDlpProviderTelephonyManager AndroidDlpTelephonyManager: already using AndroidDlpTelephonyManager");
            return;
        }
        logger.warn("SmfDlpProviderTelephonyManager: switch to AndroidDlpTelephonyManager");
        delegate = new RealMdnTelephonyManager(context, telephonyManager2, preferences, permissionHandler);
    }

    public final void verifyCurrentTelephonyManager(boolean forceRefresh) {
        logger.warn("SmfDlpProviderTelephonyManager verifyCurrentTelephonyManager: currentTelephonyManagerAPI = {}", delegate.getClass().getName());
        try {
            // An active subscription keeps the delegate and checks that it is an
            // SmfTelephonyManager; no subscription switches to the line-number manager.
            if (dlpVerifier.hasActiveSubscription(forceRefresh)) {
                Assertions.checkConditionWithMessage(SmfTelephonyManager.class.isAssignableFrom(delegate.getClass()), "currentTelephonyManagerAPI is not SmfTelephonyManager: " + delegate.getClass().getName());
            } else {
                switchToDlpTelephonyManager();
            }
        } catch (SmfErrorException | SmfWrappedException smfErr) {
            // Errors are handled case by case: a missing READ_PHONE_STATE permission returns
            // without switching, an error whose message contains the inactive-user text switches,
            // and any other SMF error leaves the delegate unchanged.
            if (smfErr instanceof SmfWrappedException) {
                SmfWrappedException smfError = (SmfWrappedException) smfErr;
                if (smfError.getInnerException() instanceof MissingPermissionException && ((MissingPermissionException) smfError.getInnerException()).getMissingPermission().equals(Manifest.permission.READ_PHONE_STATE)) {
                    logger.warn("READ_PHONE_STATE exception do not switch to AndroidDlpTelephonyManager");
                    return;
                }
            } else if (smfErr instanceof SmfErrorException && StringUtils.containsText(smfErr.getMessage(), SmfUtils.GENERIC_ERROR_MESSAGES.INACTIVE_USER.getText())) {
                logger.warn("INACTIVE_USER or DISABLED switch to AndroidDlpTelephonyManager");
                switchToDlpTelephonyManager();
            }
        }

    }


}
