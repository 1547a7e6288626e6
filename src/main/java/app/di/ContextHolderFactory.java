package app.di;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ContextHolderFactory implements Factory<ContextHolder> {
  public final Provider<Context> contextProvider;

  public ContextHolderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContextHolder get() {
    // No null check on the Context; a new holder is created on every call.
    return new ContextHolder(contextProvider.get());
  }
}
