/*
 * Static checks on the global brand config and the cached subscriber info. They decide whether SMF
 * billing can be used and whether a carrier brand is known.
 */
package billing.smf.provider;

import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.common.config.MccMncBrand;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.smf.MccMncBrandsConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.PreferenceService;
import app.preferences.StringUtils;

import java.util.List;

import org.slf4j.Logger;

public class SmfBrandHelper {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(SmfBrandHelper.class.getSimpleName());

    /**
     * Returns the first configured MccMncBrand with a non-null gid1, so list order decides between
     * several; with none, it throws NotFoundException.
     */
    public static MccMncBrand findMagentaBrand() throws NotFoundException {
        List<MccMncBrand> list = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getMccMncBrands();

        for (MccMncBrand item : list) {
            if (item.getGid1() != null) {
                return item;
            }
        }

        throw new NotFoundException("Magenta sim not configured");
    }

    /**
     * There are two ways to be ready. One is a cached brand of SPR or BST, with
     * SMF_CLIENT_TMO_NON_XP unset and no pending client error code. The other is a brand override
     * of MAG, with either a cached brand of MAG or a service plan check due. Example: override
     * MAG, an empty cached brand and no check due gives false; a cached brand of BST with error
     * code 0 then gives true.
     */
    public static boolean isProviderReady(PreferenceService prefs) {
        String brandOverride = MoboConfigInstance.get().getGlobal().getMccMncBrandsConfig().getBrandOverride();
        boolean isTMoBrandOverride = StringUtils.matches(brandOverride, MccMncBrandsConfig.SMF_BRANDS.MAG.name());
        boolean isPendingClientError = prefs.getInt(MelvinorPreference.SMF_CLIENT_ERROR_REQUEST_CODE) != 0;
        // A new SubscriberCache rereads preferences on each call, so the result tracks the latest
        // stored brand.
        final SubscriberCache subCache = new SubscriberCache(prefs);
        boolean isSprintXP = (StringUtils.areEqual(subCache.brand, MccMncBrandsConfig.SMF_BRANDS.SPR.name()) || StringUtils.areEqual(subCache.brand, MccMncBrandsConfig.SMF_BRANDS.BST.name())) &&
            !prefs.getBoolean(MelvinorPreference.SMF_CLIENT_TMO_NON_XP);
        boolean isTMoReady = isTMoBrandOverride &&
            (StringUtils.areEqual(subCache.brand, MccMncBrandsConfig.SMF_BRANDS.MAG.name()) ||
                SmfUtils.isServicePlanCheckDue(prefs));

        log.warn("isProviderReady: isSprintXPEnabled={} isPendingClientError={} isTMoReady={}", isSprintXP, isPendingClientError, isTMoReady);
        return (isSprintXP && !isPendingClientError) || isTMoReady;
    }

    /** True when the subscriber's carrier brand is known (a carrier build reads the Wi-Fi SSID, which needs location). */
    public static boolean requiresLocationPermission(PreferenceService prefs) {
        // clearCache does not reset the brand preference, so a brand once stored still counts here
        // after clearing.
        return !StringUtils.isEmpty(new SubscriberCache(prefs).brand);
    }
}
