/*
 * Supplies the app's event tracker. Each get() takes a Context and fetches the FirebaseAnalytics
 * instance for it. It then switches analytics collection on and wraps that instance in an
 * AnalyticsTracker, which it returns as an EventTracker.
 */
package app.cache.di;

import android.content.Context;

import app.cache.manager.AnalyticsTracker;
import app.events.EventTracker;

import com.google.firebase.analytics.FirebaseAnalytics;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

import javax.inject.Provider;

public final class AnalyticsFactory
implements Factory {
    public final PreloadModule module;
    public final Provider<Context> contextProvider;

    public AnalyticsFactory(PreloadModule preloadModule, Provider<Context> contextProvider) {
        this.module = preloadModule;
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Context context = this.contextProvider.get();
        // The module holds no state and is only null-checked here, so a null module fails before
        // any Firebase call is made.
        Objects.requireNonNull(preloadModule);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Turns collection on asynchronously, so it may not have finished when the tracker is
        // returned.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        return Preconditions.checkNotNull((EventTracker)new AnalyticsTracker(firebaseAnalytics), "Cannot return null from a non-@Nullable @Provides method");
    }
}
