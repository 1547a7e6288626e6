/*
 * Builds the MelvinorSettings binding as a ServiceToggleScreenPolicy that holds the context, the
 * preference service, the ResponseListener, the app.preferences PreferenceStore and the key
 * resolver. A PrivacyPreferenceListener holding that policy is then registered on the same
 * ResponseListener before get() returns.
 */
package app.di;

import android.content.Context;

import app.agent.ResponseListener;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.preferences.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that builds the MelvinorSettings binding from five providers and the module. Each
 * get() call builds a new instance and registers a new listener.
 */
public final class SyncManagerFactory implements Factory<MelvinorSettings> {
    public final AppModule module;

    public final Provider<Context> context;

    public final Provider<PreferenceService> settings;

    public final Provider<ResponseListener> eventBus;

    public final Provider<PreferenceStore> preferenceStore;

    public final Provider<PreferenceResolver> preferenceKeys;

    public SyncManagerFactory(AppModule module, Provider<Context> context,
                              Provider<PreferenceService> settings, Provider<ResponseListener> eventBus,
                              Provider<PreferenceStore> preferenceStore, Provider<PreferenceResolver> preferenceKeys) {

        this.module = module;
        this.context = context;
        this.settings = settings;
        this.eventBus = eventBus;
        this.preferenceStore = preferenceStore;
        this.preferenceKeys = preferenceKeys;
    }

    /**
     * Creates the preferences and registers a listener for them on the event bus.
     */
    @Override
    public MelvinorSettings get() {
        Context context = this.context.get();
        PreferenceService preferences = settings.get();
        ResponseListener eventBus = this.eventBus.get();
        // This is app.preferences.PreferenceStore, the interface SharedPreferencesStore
        // implements, not the app.agent type used by ProxyConfigFactory.
        PreferenceStore preferenceStore = this.preferenceStore.get();
        PreferenceResolver preferenceKeys = this.preferenceKeys.get();

        // The policy and the listener registered below share the ResponseListener resolved once
        // above; resolving it a second time could hand them different objects.
        ServiceToggleScreenPolicy appPreferences = new ServiceToggleScreenPolicy(context, preferences, eventBus,
                preferenceStore, preferenceKeys);

        PrivacyPreferenceListener settingsInitializer = new PrivacyPreferenceListener(module, appPreferences);
        // Registered before the return, so the listener is already in place when callers first use
        // the settings.
        eventBus.onStart(settingsInitializer);

        return Preconditions.checkNotNull(appPreferences, "Cannot return null from a non-@Nullable @Provides method");
    }
}
