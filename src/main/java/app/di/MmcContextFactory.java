/*
 * Provides a new ConnectionState, built with no arguments, and logs it at debug level.
 */
package app.di;

import agent.console.ConnectionState;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MmcContextFactory implements Factory<ConnectionState> {
  public final AppModule module;

  public MmcContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ConnectionState get() {
    // No provider is needed, because ConnectionState comes from its no-argument constructor.
    ConnectionState mmcContext = new ConnectionState();
    AppModule.logger.debug("provideMmcContext: {}", mmcContext.toString());
    return Preconditions.checkNotNull(mmcContext, "Cannot return null from a non-@Nullable @Provides method");
  }
}
