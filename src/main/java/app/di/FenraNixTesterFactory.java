/*
 * Needs nothing but the module, which get() never reads; every call constructs and logs one
 * instance and returns it.
 */
package app.di;

import fenranix.notify.FenraNixTester;
import fenranix.notify.ThreadedFenraNixTester;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Dagger factory that returns a new ThreadedFenraNixTester as the FenraNixTester on
 * each get().
 */
public final class FenraNixTesterFactory implements Factory<FenraNixTester> {
    public final AppModule module;

    public FenraNixTesterFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public FenraNixTester get() {
        FenraNixTester fenraNixTester = new ThreadedFenraNixTester();
        // Logging goes through the static AppModule.LOG rather than the module field.
        AppModule.LOG.debug("provideFenraNixTester: {}", fenraNixTester);
        return Preconditions.checkNotNull(fenraNixTester,
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
