/*
 * Error consumer for the REM report stream that only logs the throwable's message at verbose
 * level, through one shared stateless INSTANCE.
 */
package app.rem;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.remmodule.REMReport;

import io.reactivex.functions.Consumer;

import java.util.Map;

public final class RemErrorLogger implements Consumer<Throwable> {
  public static final RemErrorLogger INSTANCE = new RemErrorLogger();

  @Override
  public final void accept(Throwable throwable) {
    Map<String, REMReport> reports = RemReporter.reportsByFlow;
    AsdkLog.v("sendRemReport Exception: %s", throwable.getMessage());
  }
}
