/*
 * Provides the AbstractCacheHandler binding as a MitmHandler built from a Context and a
 * PreferenceStore. That PreferenceStore is the app.agent type, which SsidPreferencesFactory
 * supplies, not the app.preferences one.
 */
package app.di;

import android.content.Context;

import app.agent.PreferenceStore;
import app.cache.base.AbstractCacheHandler;
import network.mitm.MitmHandler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProxyConfigFactory implements Factory<AbstractCacheHandler> {
    public final AppModule module;

    public final Provider<Context> context;

    public final Provider<PreferenceStore> ssidPreferences;

    public ProxyConfigFactory(AppModule module, Provider<Context> context,
                              Provider<PreferenceStore> ssidPreferences) {

        this.module = module;
        this.context = context;
        this.ssidPreferences = ssidPreferences;
    }

    @Override
    public AbstractCacheHandler get() {
        Context context = this.context.get();
        PreferenceStore ssidPreferences = this.ssidPreferences.get();
        // Both providers are resolved on every call, so each handler gets the instances they
        // return at that moment.
        MitmHandler config = new MitmHandler(context, ssidPreferences);
        // Unlike most factories in this package, the result is not logged.
        return Preconditions.checkNotNull(config, "Cannot return null from a non-@Nullable @Provides method");
    }
}
