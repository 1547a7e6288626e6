/*
 * Provides the TrackingSink binding as a new GpsLocationSource, built from the Context its
 * provider returns on each get().
 */
package app.di;

import android.content.Context;

import app.preferences.TrackingSink;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GpsLocationFactory implements Factory<TrackingSink> {
    public final AppModule module;

    public final Provider<Context> context;

    public GpsLocationFactory(AppModule module, Provider<Context> context) {
        this.module = module;
        this.context = context;
    }

    @Override
    public TrackingSink get() {
        Context context = this.context.get();
        // The local is declared as GpsLocationSource but is returned as TrackingSink.
        GpsLocationSource gpsLocation = new GpsLocationSource(context);
        AppModule.LOG.debug("provideGpsLocation: {}", gpsLocation);
        return Preconditions.checkNotNull(gpsLocation,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
