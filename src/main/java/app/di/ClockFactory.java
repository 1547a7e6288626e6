/*
 * Dagger factory whose get() returns AppModule.providesClock() and throws if the module returns
 * null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("rawtypes")
public final class ClockFactory implements Factory {
  public final AppModule module;

  public ClockFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.providesClock(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
