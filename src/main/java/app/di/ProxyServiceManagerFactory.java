package app.di;

import app.cache.manager.ProxyServiceManager;
import app.cache.manager.StateListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProxyServiceManagerFactory implements Factory<StateListener> {
  public final AppModule module;

  public final Provider<ProxyServiceManager> proxyServiceManagerProvider;

  public ProxyServiceManagerFactory(AppModule module,
      Provider<ProxyServiceManager> proxyServiceManagerProvider) {
    this.module = module;
    this.proxyServiceManagerProvider = proxyServiceManagerProvider;
  }

  @Override
  public StateListener get() {
    ProxyServiceManager proxyServiceManager = proxyServiceManagerProvider.get();
    // toString is called before the null check, so a null from the provider fails here with
    // NullPointerException rather than the Preconditions message.
    AppModule.LOG.debug("provideProxyServiceManager: {}", proxyServiceManager.toString());
    // The ProxyServiceManager is exposed under its StateListener type.
    return Preconditions.checkNotNull(proxyServiceManager, "Cannot return null from a non-@Nullable @Provides method");
  }
}
