/*
 * Client record that passes the context's package name and the given services to
 * ClientRecordFactory, and also keeps the context and the SmfService in public fields, the latter
 * as hubConfig.
 */
package app.valrovo.ui;

import android.content.Context;

import app.agent.TelephonyDeviceInfo;
import agent.console.ControlMessageSender;
import app.cache.manager.VpnServiceCallbacks;
import app.preferences.PreferenceService;
import app.product.catalog.ClientRecordFactory;
import billing.smf.provider.SmfService;

public class PreloadClientRecord extends ClientRecordFactory {
    public Context context;
    public SmfService hubConfig;

    public PreloadClientRecord(Context context, TelephonyDeviceInfo deviceInfo, PreferenceService preferenceService, ControlMessageSender controlMessageSender, SmfService smfService, VpnServiceCallbacks vpnServiceCallbacks) {
        // The package name is read from context, so context must not be null.
        super(context.getPackageName(), deviceInfo, preferenceService, controlMessageSender, vpnServiceCallbacks);
        this.context = context;
        this.hubConfig = smfService;
    }
}
