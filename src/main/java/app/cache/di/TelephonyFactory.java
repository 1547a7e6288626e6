/*
 * Provides the TelephonyDeviceInfo binding, backed by an SmfDlpTelephonyManager. get() looks up
 * the platform TelephonyManager through the injected Context. It then passes that manager on
 * together with the Context, preferences, permission listener and SMF service.
 */
package app.cache.di;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.agent.TelephonyDeviceInfo;
import app.cache.manager.PermissionListener;
import billing.smf.provider.SmfService;
import app.preferences.PreferenceService;
import app.preload.smf.SmfTelephonyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class TelephonyFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<Context> contextProvider;
    public final Provider<PreferenceService> settingsProvider;
    /**
     * Named telephonyInfoProvider, but it supplies the PermissionListener.
     */
    public final Provider<PermissionListener> telephonyInfoProvider;
    public final Provider<SmfService> smfProvider;

    public TelephonyFactory(PreloadModule preloadModule, Provider<Context> provider, Provider<PreferenceService> provider2, Provider<PermissionListener> provider3, Provider<SmfService> provider4) {
        this.module = preloadModule;
        this.contextProvider = provider;
        this.settingsProvider = provider2;
        this.telephonyInfoProvider = provider3;
        this.smfProvider = provider4;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Context context = this.contextProvider.get();
        PreferenceService preferenceService = this.settingsProvider.get();
        PermissionListener perms = this.telephonyInfoProvider.get();
        SmfService smfService = this.smfProvider.get();
        Objects.requireNonNull(preloadModule);
        // "phone" is the value of Context.TELEPHONY_SERVICE. On a device without telephony the
        // lookup can return null, and the result is passed on without a check.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        // the created instance is not used
        new SmfTelephonyManager(context, telephonyManager, preferenceService, perms, smfService);
        // Only the SmfDlpTelephonyManager is returned as the TelephonyDeviceInfo binding; it gets the same
        // five arguments as the instance built above.
        return Preconditions.checkNotNull((TelephonyDeviceInfo)new SmfDlpTelephonyManager(context, telephonyManager, preferenceService, perms, smfService), "Cannot return null from a non-@Nullable @Provides method");
    }
}
