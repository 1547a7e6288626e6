package queue;

import com.valsaro.networkhandler.TmoCallable;

import io.reactivex.ObservableEmitter;

/**
 * One queued network operation: the callable, its name and the subscriber waiting for its result.
 */
public final class QueuedOperation {
  public TmoCallable callable;
  public boolean preventDuplicates;
  public String name;
  public ObservableEmitter emitter;
  public boolean added;
}
