/*
 * Supplies the XmlSerializer binding as a new XStreamSerializer on each get(), using nothing but
 * the module reference, which is only null-checked.
 */
package app.cache.di;

import agent.console.XStreamSerializer;
import agent.console.XmlSerializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.util.Objects;

public final class DefaultProviderFactory
implements Factory {
    public final PreloadModule module;

    public DefaultProviderFactory(PreloadModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        PreloadModule preloadModule = this.module;
        Objects.requireNonNull(preloadModule);
        // No other dependency is involved, so each call returns its own serializer instance.
        return Preconditions.checkNotNull((XmlSerializer)new XStreamSerializer(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
