/*
 * Provides a ControlMessageSender built from a new ConnectionTarget and a new
 * CertificatePinVerifier.
 */
package app.di;

import agent.console.ControlMessageSender;
import app.http.client.ConnectionTarget;
import app.lifecycle.CertificatePinVerifier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProtocolHandlerFactory implements Factory<ControlMessageSender> {
  public final AppModule module;

  public ProtocolHandlerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ControlMessageSender get() {
    return createProtocolHandler(module);
  }

  /**
   * Static, so code that holds only the module can build a sender without a factory instance. Each
   * call creates fresh collaborators that no other sender shares.
   */
  public static ControlMessageSender createProtocolHandler(AppModule module) {
    return Preconditions.checkNotNull(new ControlMessageSender(new ConnectionTarget(), new CertificatePinVerifier()),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
