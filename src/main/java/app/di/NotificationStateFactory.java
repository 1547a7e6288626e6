/*
 * Dagger factory that passes the WifiPrivacyController from its provider to
 * AppModule.provideDataCompressionProxyNotificationState and throws if the module returns null.
 */
package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import app.cache.manager.WifiPrivacyController;

@SuppressWarnings("rawtypes")
public final class NotificationStateFactory implements Factory {
  public final AppModule module;

  /**
   * Despite its name, this supplies a WifiPrivacyController.
   */
  public final Provider<WifiPrivacyController> notificationStateProvider;

  public NotificationStateFactory(AppModule module,
      Provider<WifiPrivacyController> notificationStateProvider) {
    this.module = module;
    this.notificationStateProvider = notificationStateProvider;
  }

  @Override
  public Object get() {
    return Preconditions.checkNotNull(
        module.provideDataCompressionProxyNotificationState(notificationStateProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
