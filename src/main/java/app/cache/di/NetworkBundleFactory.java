/*
 * Assembles a PreloadClientRecord from six injected values: the Context, telephony device info,
 * preferences, control message sender, SMF service and VPN service callbacks. get() reads every
 * provider first, in field order. It then null-checks the module and passes the values to the
 * record's constructor in that same order. Each call produces a new record.
 */
package app.cache.di;

import android.content.Context;

import app.agent.TelephonyDeviceInfo;
import agent.console.ControlMessageSender;
import app.cache.manager.VpnServiceCallbacks;
import billing.smf.provider.SmfService;
import app.preferences.PreferenceService;
import app.valrovo.ui.PreloadClientRecord;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class NetworkBundleFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<Context> contextProvider;
    /**
     * Several field names differ from what they supply: this one gives TelephonyDeviceInfo,
     * networkProvider gives ControlMessageSender and telemetryProvider gives VpnServiceCallbacks.
     */
    public final Provider<TelephonyDeviceInfo> sessionProvider;
    public final Provider<PreferenceService> settingsProvider;
    public final Provider<ControlMessageSender> networkProvider;
    public final Provider<SmfService> smfProvider;
    public final Provider<VpnServiceCallbacks> telemetryProvider;

    /**
     * The parameters are positional, so provider through provider6 fill the fields in declaration
     * order.
     */
    public NetworkBundleFactory(PreloadModule preloadModule, Provider<Context> provider, Provider<TelephonyDeviceInfo> provider2, Provider<PreferenceService> provider3, Provider<ControlMessageSender> provider4, Provider<SmfService> provider5, Provider<VpnServiceCallbacks> provider6) {
        this.module = preloadModule;
        this.contextProvider = provider;
        this.sessionProvider = provider2;
        this.settingsProvider = provider3;
        this.networkProvider = provider4;
        this.smfProvider = provider5;
        this.telemetryProvider = provider6;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Context context = this.contextProvider.get();
        TelephonyDeviceInfo deviceInfo2 = this.sessionProvider.get();
        PreferenceService preferenceService = this.settingsProvider.get();
        ControlMessageSender controlMessageSender = this.networkProvider.get();
        SmfService smfService = this.smfProvider.get();
        VpnServiceCallbacks vpnServiceCallbacks = this.telemetryProvider.get();
        Objects.requireNonNull(preloadModule);
        return Preconditions.checkNotNull((PreloadClientRecord)new PreloadClientRecord(context, deviceInfo2, preferenceService, controlMessageSender, smfService, vpnServiceCallbacks), "Cannot return null from a non-@Nullable @Provides method");
    }
}
