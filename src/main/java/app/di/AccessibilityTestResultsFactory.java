/*
 * Supplies a newly constructed DcpAddressState on every get call, logging it at debug level before
 * the usual non-null check. No other dependency is involved, so each call yields a distinct
 * object.
 */
package app.di;

import app.network.captiveprobe.DcpAddressState;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AccessibilityTestResultsFactory implements Factory {
  public final AppModule module;

  public AccessibilityTestResultsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Object get() {
    DcpAddressState results = new DcpAddressState();
    AppModule.logger.debug("provideDataCompressionProxyAccessibilityTestResults: {}", results.toString());
    return Preconditions.checkNotNull(results, "Cannot return null from a non-@Nullable @Provides method");
  }
}
