package app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import app.agent.ResponseListener;

public final class EventBusFactory implements Factory<ResponseListener> {
  public final AppModule module;

  public EventBusFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ResponseListener get() {
    // A new bus is created per call; sharing requires scoping this binding elsewhere.
    SubscriptionBus eventBus = new SubscriptionBus();
    AppModule.LOG.debug("provideEventBus: {}", eventBus.toString());
    return Preconditions.checkNotNull(eventBus, "Cannot return null from a non-@Nullable @Provides method");
  }
}
