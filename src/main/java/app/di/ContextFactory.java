/*
 * Returns the Context held by the AppModule, logging it first. The same module context object
 * comes back on every call.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory {
  public final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    AppModule.logger.debug("provideContext: {}", module.context.toString());
    return Preconditions.checkNotNull(module.context, "Cannot return null from a non-@Nullable @Provides method");
  }
}
