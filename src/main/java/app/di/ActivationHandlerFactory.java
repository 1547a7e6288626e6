package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.cache.manager.ValroVoMarker;
import app.cache.manager.ServiceConfigHolder;

import javax.inject.Provider;

public final class ActivationHandlerFactory implements Factory<ValroVoMarker> {
  public final AppModule module;

  public final Provider<ServiceConfigHolder> activationHandlerProvider;

  public ActivationHandlerFactory(AppModule module,
      Provider<ServiceConfigHolder> activationHandlerProvider) {
    this.module = module;
    this.activationHandlerProvider = activationHandlerProvider;
  }

  @Override
  public ValroVoMarker get() {
    ServiceConfigHolder activationHandler = activationHandlerProvider.get();
    // String concatenation calls toString eagerly even when debug logging is off, and a null
    // activation handler throws here before the Preconditions check.
    AppModule.LOG.debug("provideActivationHandler " + activationHandler.toString());
    return Preconditions.checkNotNull(activationHandler, "Cannot return null from a non-@Nullable @Provides method");
  }
}
