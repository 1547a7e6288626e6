/*
 * Produces a fresh ObjectStoreManager on every get call, taking no dependencies, and logs it at
 * debug level before returning it through the non-null check.
 */
package app.di;

import com.velledex.common.objectstore.ObjectStoreManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ObjectStoreManagerFactory implements Factory {
  public final AppModule module;

  public ObjectStoreManagerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    ObjectStoreManager manager = new ObjectStoreManager();
    AppModule.logger.debug("provideObjectStoreManagerAPI: {}", manager.toString());
    return Preconditions.checkNotNull(manager, "Cannot return null from a non-@Nullable @Provides method");
  }
}
