/*
 * Dagger factory whose get() returns AppModule.providesJsonParser() and throws if the module
 * returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings("rawtypes")
public final class JsonParserFactory implements Factory {
  public final AppModule module;

  public JsonParserFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.providesJsonParser(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
