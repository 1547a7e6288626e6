package app.di;

import app.cache.manager.DormancyController;
import app.proxy.usage.ServiceStateTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LocalDataStoreFactory implements Factory<DormancyController> {
    public final AppModule module;

    public LocalDataStoreFactory(AppModule melvinorBaseModule) {
        this.module = melvinorBaseModule;
    }

    /**
     * Each call returns a new ServiceStateTracker, exposed as DormancyController. A null module
     * throws a NullPointerException.
     */
    @Override
    public DormancyController get() {
        if (this.module != null) {
            return (DormancyController) Preconditions.checkNotNull(new ServiceStateTracker(), "Cannot return null from a non-@Nullable @Provides method");
        }
        throw null;
    }
}
