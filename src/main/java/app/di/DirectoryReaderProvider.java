/*
 * Dagger factory for DirectoryReaderFactoryImpl that needs no module.
 */
package app.di;

import dagger.internal.Factory;

@SuppressWarnings("rawtypes")
public final class DirectoryReaderProvider implements Factory {

  /**
   * The shared factory is stateless, but each get() still builds a new reader factory.
   */
  public static final DirectoryReaderProvider INSTANCE = new DirectoryReaderProvider();

  @Override
  public Object get() {
      return new DirectoryReaderFactoryImpl();
  }
}
