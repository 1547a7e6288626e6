/*
 * Supplies the ReportFileProvider binding. Each get() asks for the current Context and wraps it in
 * a new ProblemReportCollector, which always passes Dagger's non-null check because it is freshly
 * constructed.
 */
package app.di;

import android.content.Context;

import app.agent.ReportFileProvider;
import app.lifecycle.ProblemReportCollector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class ServiceFactory implements Factory<ReportFileProvider> {
  public final AppModule module;

  public final Provider<Context> contextProvider;

  public ServiceFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public ReportFileProvider get() {
    Context context = contextProvider.get();
    return Preconditions.checkNotNull(new ProblemReportCollector(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
