/*
 * Dagger factory that passes the DirectoryReaderFactoryImpl from its provider to
 * AppModule.provideDirectoryReaderFactory and throws if the result is null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("rawtypes")
public final class DirectoryReaderFactoryProvider implements Factory {
  public final AppModule module;

  public final Provider<DirectoryReaderFactoryImpl> provider;

  public DirectoryReaderFactoryProvider(AppModule module,
      Provider<DirectoryReaderFactoryImpl> provider) {
    this.module = module;
    this.provider = provider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(module.provideDirectoryReaderFactory(provider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
