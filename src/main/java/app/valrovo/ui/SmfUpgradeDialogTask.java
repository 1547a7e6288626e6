/*
 * Shows the SMF framework's error dialog for the first error code of the owner's pending
 * clientException. It picks the first device network type that appears in the configured MCC/MNC
 * list. It compares that network and the device locale with the brand from
 * SmfBrandHelper.findMagentaBrand to choose which carrier hub package name goes to
 * FrameworkClient. The error code is mapped to a request code through AndroidSmfManager. When a
 * dialog is returned, it is shown, pendingSmfError is cleared and both stored SMF client error
 * codes are reset to 0.
 */
package app.valrovo.ui;

import android.app.Dialog;

import com.melvinor.welviza.preload.smf.AndroidSmfManager;
import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettingsImpl;
import com.velledex.common.config.MccMncBrand;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.evdaro.ms.smf.FrameworkClient;

import app.agent.TelephonyDeviceInfo;
import app.preferences.PreferenceService;
import billing.smf.provider.SmfBrandHelper;

import java.util.Iterator;
import java.util.List;

public class SmfUpgradeDialogTask implements Runnable {
    public final PreloadValroVoSettingsImpl host;
    public final PreloadValroVoSettingsImpl owner;

    public SmfUpgradeDialogTask(PreloadValroVoSettingsImpl owner, PreloadValroVoSettingsImpl host) {
        this.owner = owner;
        this.host = host;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Expects clientException to be set and its error list to have at least one entry; only
        // the first error's code is used.
        int errorCode = this.owner.clientException.getErrorResponse().getErrors().get(0).getCode();
        PreloadValroVoSettingsImpl context = this.host;
        TelephonyDeviceInfo deviceInfo = this.owner.deviceInfo;
        AndroidSmfManager.logger.warn("smf upgrade: framework getting dialog");
        int requestCode = AndroidSmfManager.getRequestCode(errorCode);
        List<String> networkTypes = deviceInfo.getNetworkTypes();
        List<String> mccmncs = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getMccMnc();
        String mobileNetwork = "";
        Iterator<String> it = networkTypes.iterator();
        // mobileNetwork stays empty when no network type is in the configured list.
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String nw = it.next();
            if (mccmncs.contains(nw)) {
                mobileNetwork = nw;
                break;
            }
        }
        String gid1 = deviceInfo.getLocale();
        boolean isMagenta = false;
        // The MCC/MNC and the locale value must both match the brand's values, ignoring case; a
        // null locale or a NotFoundException leaves isMagenta false and keeps the default package.
        if (gid1 != null) {
            try {
                MccMncBrand magentaBrand = SmfBrandHelper.findMagentaBrand();
                isMagenta = magentaBrand.getMccmnc().equalsIgnoreCase(mobileNetwork) && magentaBrand.getGid1().equalsIgnoreCase(gid1);
            } catch (NotFoundException e) {
                isMagenta = false;
            }
        }
        String brand = "com.evdaro.ms.smf.services";
        if (!isMagenta) {
            AndroidSmfManager.logger.warn("smf: sprint carrier hub package detected");
        } else {
            AndroidSmfManager.logger.warn("smf: magenta carrier hub package detected");
            brand = "com.valsaro.ms.smf.carrierhub";
        }
        AndroidSmfManager.logger.warn("smf frameworkclient: carrier: {}", brand);
        Dialog dialog = FrameworkClient.INSTANCE.getErrorDialog(context, errorCode, requestCode, brand, context);
        // With no dialog, the pending flag and the stored codes are left unchanged.
        if (null != dialog) {
            PreloadValroVoSettingsImpl.logger.warn("smf frameworkclient: showing clientDialog");
            this.owner.pendingSmfError = false;
            dialog.show();
            PreferenceService preferenceService = this.owner.preferences;
            AndroidSmfManager.logger.warn("smf: carrierHubInstalled received client data, no pending carrier hub");
            preferenceService.putInt(MelvinorPreference.SMF_CLIENT_ERROR_ERROR_CODE, 0);
            preferenceService.putInt(MelvinorPreference.SMF_CLIENT_ERROR_REQUEST_CODE, 0);
        }
    }
}
