/*
 * Specialises the SMF client record so that reading the NAI first asks the SmfService for a fresh
 * subscriber id and turns a missing read-phone-state permission into MissingPermissionException.
 * The constructor loads the MCC/MNC brand list from global config into brands. getNai lets a
 * wrapped ClientException propagate and sends parameter and permission failures to onError. It
 * ignores other wrapped failures and SMF errors, then returns the parent's NAI. reset clears the
 * SmfService cache.
 */
package app.valrovo.ui;

import android.content.Context;

import com.velledex.common.billing.provider.smf.SmfErrorException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.MissingPermissionException;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.exceptions.ClientException;
import com.evdaro.ms.smf.exceptions.MissingParameterException;

import app.agent.TelephonyDeviceInfo;
import app.preferences.PreferenceService;
import billing.smf.provider.SmfService;

import org.slf4j.Logger;

public class SmfClientRecord extends dlp.client.smf.SmfClientRecord {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SmfClientRecord.class.getSimpleName());

    public SmfClientRecord(Context context, TelephonyDeviceInfo deviceInfo, PreferenceService preferenceService, SmfService smfService) {
        super(context.getPackageName(), deviceInfo, preferenceService, smfService);
        this.brands = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getMccMncBrands();
    }

    @Override // dlp.client.smf.SmfClientRecord
    public String getNai(boolean forceRefresh) throws MissingPermissionException, SmfWrappedException {
        try {
            // The returned id is not used here; only the exceptions this call may throw are
            // handled.
            this.hubConfig.getSubscriberId(true);
        } catch (SmfWrappedException e) {
            Exception innerEx = e.getInnerException();
            // onError throws only for READ_PHONE_STATE; for any other missing parameter or
            // permission it returns, and getNai goes on to the parent call.
            if ((innerEx instanceof MissingParameterException) || (innerEx instanceof MissingPermissionException)) {
                onError(innerEx);
            } else if (innerEx instanceof ClientException) {
                // The whole SmfWrappedException is rethrown, not its inner ClientException; other
                // inner types fall through to the parent call.
                throw e;
            }
        } catch (SmfErrorException e) {
            LOG.warn("Smf: smf error Exception");
        }
        return super.getNai(forceRefresh);
    }

    @Override // dlp.client.smf.SmfClientRecord
    public void reset() {
        LOG.warn("Smf: preloadClientRecord clearing subcriberCache");
        this.hubConfig.clearCache();
    }

    @Override // dlp.client.smf.SmfClientRecord
    public void onError(Exception innerException) throws MissingPermissionException {
        LOG.debug("throwIfMissingPermission...");
        if (innerException instanceof MissingParameterException) {
            MissingParameterException e = (MissingParameterException) innerException;
            // A null or empty permission list throws nothing; the first READ_PHONE_STATE entry
            // found throws, e.g. [READ_SMS, READ_PHONE_STATE] throws on the second element.
            if (e.getMissingPermissions() != null && !e.getMissingPermissions().isEmpty()) {
                for (String missingPermissionName : e.getMissingPermissions()) {
                    if (missingPermissionName.equals("android.permission.READ_PHONE_STATE")) {
                        LOG.warn("missing permission: MissingParameterException: throw MissingPermissionException");
                        throw new MissingPermissionException("Missing android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_STATE");
                    }
                }
            }
        } else if ((innerException instanceof MissingPermissionException) && ((MissingPermissionException) innerException).getMissingPermission().equals("android.permission.READ_PHONE_STATE")) {
            LOG.warn("missing permission: MissingPermissionException: throw MissingPermissionException");
            throw new MissingPermissionException("Missing android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_STATE");
        }
    }
}
