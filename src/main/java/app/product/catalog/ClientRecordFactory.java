/*
 * Builds an MmcClient whose request-parameter builder is chosen from the billing methods in the
 * global configuration. Each configured method name is compared with the premium-service enum
 * names, and the two resulting flags pick one of three builders, all given the subclass's package
 * name, session and preferences. The factory's own name, preferences, sender and billing client
 * then go to the client together with the caller's flag.
 */
package app.product.catalog;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;

import agent.console.ControlMessageSender;
import app.agent.TelephonyDeviceInfo;
import app.cache.manager.VpnServiceCallbacks;
import app.preferences.PreferenceService;
import app.valrovo.ui.PreloadClientRecord;
import dlp.client.smf.SmfClientRecord;
import app.valrovo.ui.DlpClientRecord;

public class ClientRecordFactory {
    public final String clientName;

    public final VpnServiceCallbacks billingClient;
    public final ControlMessageSender sender;
    public final PreferenceService preferences;
    public final TelephonyDeviceInfo session;

    public ClientRecordFactory(String s, TelephonyDeviceInfo deviceInfo2, PreferenceService moboPreferences, ControlMessageSender controlMessageSender, VpnServiceCallbacks transactionProcessor) {
        this.sender = controlMessageSender;
        this.billingClient = transactionProcessor;
        this.clientName = s;
        this.preferences = moboPreferences;
        this.session = deviceInfo2;
    }

    public MmcClient createRecord(boolean z) {
        ParameterMapBuilder builder;
        boolean premiumServiceEnabled = false;
        boolean hasEnoughSMF = false;
        // the Context and SMF service come from the Android subclass
        PreloadClientRecord factory = (PreloadClientRecord) this;
        // SPRINT_PREMIUM_SERVICE or TMO_PREMIUM_SERVICE sets the first flag and
        // DISH_PREMIUM_SERVICE sets the second; order and duplicates in the map do not matter
        // because the flags are only ever turned on.
        for (String x : MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values()) {
            if (x.equals(ProductBillingMethod.SPRINT_PREMIUM_SERVICE.name()) || x.equals(ProductBillingMethod.TMO_PREMIUM_SERVICE.name())) {
                premiumServiceEnabled = true;
            } else if (x.equals(ProductBillingMethod.DISH_PREMIUM_SERVICE.name())) {
                hasEnoughSMF = true;
            }
        }
        // Example: {SPRINT_PREMIUM_SERVICE, DISH_PREMIUM_SERVICE} gives the combined SMF/DLP
        // builder, {TMO_PREMIUM_SERVICE} alone gives SmfClientRecord, and DISH_PREMIUM_SERVICE
        // alone or no premium method gives the base ParameterMapBuilder.
        if (premiumServiceEnabled && hasEnoughSMF) {
            SmfClientRecord smfRecord = new SmfClientRecord(factory.context.getPackageName(), factory.session, factory.preferences, factory.hubConfig);
            DlpClientRecord dlpRecord = new DlpClientRecord(factory.context.getPackageName(), factory.session, factory.preferences);
            builder = new SmfDlpClientRecord(factory.context.getPackageName(), smfRecord, dlpRecord, factory.session, factory.preferences);
        } else if (premiumServiceEnabled) {
            builder = new SmfClientRecord(factory.context.getPackageName(), factory.session, factory.preferences, factory.hubConfig);
        } else {
            builder = new ParameterMapBuilder(factory.context.getPackageName(), factory.session, factory.preferences);
        }
        // The caller's flag is handed to the client unchanged; only the builder varies with
        // configuration.
        return new MmcClient(this.clientName, builder, this.preferences, z, this.sender, this.billingClient);
    }
}
