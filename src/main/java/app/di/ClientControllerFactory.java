package app.di;

import com.velledex.cacheengine.manager.ClientController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ClientControllerFactory implements Factory<ClientController> {
    public final AppModule module;
    public final Provider<CacheEngineService> serviceProvider;

    public ClientControllerFactory(AppModule melvinorBaseModule, Provider<CacheEngineService> serviceProvider) {
        this.module = melvinorBaseModule;
        this.serviceProvider = serviceProvider;
    }

    /**
     * Returns the injected CacheEngineService itself, cast to ClientController, so both bindings
     * resolve to the same object the service provider yields.
     */
    @Override
    public ClientController get() {
        AppModule melvinorBaseModule = this.module;
        CacheEngineService cacheEngineService = this.serviceProvider.get();
        // A null module fails with a NullPointerException from throw null. The service is still
        // resolved first, before this check runs.
        if (melvinorBaseModule == null) {
            throw null;
        }
        AppModule.LOG.debug("provideClientController: {}", cacheEngineService.toString());
        return (ClientController) Preconditions.checkNotNull(cacheEngineService, "Cannot return null from a non-@Nullable @Provides method");
    }
}
