/*
 * Provides LastModifiedLookup as a new DiskSpaceChecker that receives the module itself, with no
 * providers and no debug logging.
 */
package app.di;

import app.cache.files.LastModifiedLookup;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SettingsBridgeFactory implements Factory<LastModifiedLookup> {
    public final AppModule module;

    public SettingsBridgeFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public LastModifiedLookup get() {
        return Preconditions.checkNotNull(new DiskSpaceChecker(module),
            "Cannot return null from a non-@Nullable @Provides method");
    }
}
