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

    /**
     * Returns a fresh PreloadManagerProvider on every call, so one shared getService manager only
     * exists if the binding is scoped.
     */
    @Override
    public Object get() {
        PreloadModule module2 = this.module;
        Objects.requireNonNull(module2);
        return Preconditions.checkNotNull(new PreloadManagerProvider(module2), "Cannot return null from a non-@Nullable @Provides method");
    }
}
