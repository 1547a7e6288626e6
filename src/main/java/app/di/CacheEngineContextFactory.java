/*
 * Builds the ConnectionStateManager binding by wrapping the DataCompressionProxyManager that its
 * provider yields, and logs the result at debug level.
 */
package app.di;

import app.cache.config.ConnectionStateManager;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheEngineContextFactory implements Factory<ConnectionStateManager> {
  public final AppModule module;
  public final Provider<DataCompressionProxyManager> managerProvider;

  public CacheEngineContextFactory(AppModule module, Provider<DataCompressionProxyManager> managerProvider) {
    this.module = module;
    this.managerProvider = managerProvider;
  }

  @Override
  public ConnectionStateManager get() {
    // The manager is fetched on every get(), so each call builds a new ConnectionStateManager
    // around whatever the provider returns at that moment.
    DataCompressionProxyManager manager = managerProvider.get();
    ConnectionStateManager cacheEngineContext = new ConnectionStateManager(manager);
    // toString() runs eagerly here, even when debug logging is off.
    AppModule.logger.debug("provideCacheEngineContext: {}", cacheEngineContext.toString());
    return Preconditions.checkNotNull(cacheEngineContext, "Cannot return null from a non-@Nullable @Provides method");
  }
}
