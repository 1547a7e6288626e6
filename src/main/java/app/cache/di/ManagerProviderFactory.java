/*
 * Creates a PreloadManagerProvider from the module and returns it from get(). Each call builds a
 * separate provider, and each provider lazily chooses its own service manager.
 */
package app.cache.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

public final class ManagerProviderFactory
implements Factory {
    public final PreloadModule module;

    public ManagerProviderFactory(PreloadModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Objects.requireNonNull(preloadModule);
        return Preconditions.checkNotNull(new PreloadManagerProvider(preloadModule), "Cannot return null from a non-@Nullable @Provides method");
    }
}
