/*
 * Empty Dagger module; the factories that receive an instance only null-check it or pass it on.
 */
package app.cache.di;

import dagger.Module;

@Module
public class PreloadModule {
}
