/*
 * Creates a new DataCompressionProxyManager on every get call, without any injected dependency. It
 * logs the instance at debug level and returns it through the standard non-null check.
 */
package app.di;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DataCompressionProxyManagerFactory implements Factory {
  public final AppModule module;

  public DataCompressionProxyManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    DataCompressionProxyManager manager = new DataCompressionProxyManager();
    AppModule.logger.debug("provideDataCompressionProxymanager: {}", manager.toString());
    return Preconditions.checkNotNull(manager, "Cannot return null from a non-@Nullable @Provides method");
  }
}
