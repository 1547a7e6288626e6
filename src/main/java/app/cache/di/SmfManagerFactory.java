/*
 * Provides the SmfService binding as an AndroidSmfManager built from the service descriptor, the
 * Context and the preference service. authProvider yields the ServiceDescriptor and
 * settingsProvider the PreferenceService. The factory adds no logic beyond passing these on in the
 * order the constructor expects.
 */
package app.cache.di;

import android.content.Context;

import app.account.ServiceDescriptor;
import billing.smf.provider.SmfService;
import app.preferences.PreferenceService;

import com.melvinor.welviza.preload.smf.AndroidSmfManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class SmfManagerFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<ServiceDescriptor> authProvider;
    public final Provider<Context> contextProvider;
    public final Provider<PreferenceService> settingsProvider;

    public SmfManagerFactory(PreloadModule preloadModule, Provider<ServiceDescriptor> provider, Provider<Context> provider2, Provider<PreferenceService> provider3) {
        this.module = preloadModule;
        this.authProvider = provider;
        this.contextProvider = provider2;
        this.settingsProvider = provider3;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        ServiceDescriptor serviceDescriptor = this.authProvider.get();
        Context context = this.contextProvider.get();
        PreferenceService preferenceService = this.settingsProvider.get();
        Objects.requireNonNull(preloadModule);
        // The descriptor comes before the Context here, unlike most constructors called in this
        // package, so keep that order when editing.
        return Preconditions.checkNotNull((SmfService)new AndroidSmfManager(serviceDescriptor, context, preferenceService), "Cannot return null from a non-@Nullable @Provides method");
    }
}
