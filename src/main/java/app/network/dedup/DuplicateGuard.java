/*
 * Serves as an RxJava ObservableOnSubscribe that registers a network call in the shared
 * OperationQueue on subscription. It wraps the TmoCallable in a QueuedOperation carrying its name,
 * duplicate flag and emitter, then adds it to OperationQueue.operations. When the callable asks to
 * prevent duplicates and has a name, that name must be new in OperationQueue.queuedNames.
 * Otherwise the operation is not queued, the callable is marked not added, and subscribing fails
 * with a DuplicateNetworkOperationException.
 */
package app.network.dedup;

import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.networkhandler.TmoCallable;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import queue.OperationQueue;
import queue.QueuedOperation;

public final class DuplicateGuard implements ObservableOnSubscribe {
  public final TmoCallable callable;

  public DuplicateGuard(TmoCallable tmoCallable) {
    this.callable = tmoCallable;
  }

  @Override
  public final void subscribe(ObservableEmitter observableEmitter) throws CustomException.DuplicateNetworkOperationException {
    TmoCallable tmoCallable = this.callable;
    QueuedOperation queuedOperation = new QueuedOperation();
    queuedOperation.callable = tmoCallable;
    queuedOperation.preventDuplicates = tmoCallable.getPreventDuplicates();
    queuedOperation.name = tmoCallable.getName();
    // The emitter travels with the queued operation, and this method itself never emits.
    queuedOperation.emitter = observableEmitter;
    OperationQueue operationQueue = OperationQueue.INSTANCE;
    if (queuedOperation.preventDuplicates) {
      String name = queuedOperation.name;
      // A null name cannot be checked against the set, so such an operation is queued even with
      // duplicate prevention on.
      if (name != null) {
        // the name set rejects a second operation with the same name
        if (OperationQueue.queuedNames.add(name)) {
          queuedOperation.added = true;
          OperationQueue.operations.add(queuedOperation);
          OperationQueue operationQueue2 = OperationQueue.INSTANCE;
          AsdkLog.d("Added operation " + queuedOperation.name + " to queue.");
          queuedOperation.added = true;
        } else {
          AsdkLog.d("Operation       " + queuedOperation.name + " already queued.");
          queuedOperation.added = false;
        }
      } else {
        OperationQueue.operations.add(queuedOperation);
        OperationQueue operationQueue2 = OperationQueue.INSTANCE;
        queuedOperation.added = true;
      }
    } else {
      OperationQueue.operations.add(queuedOperation);
      OperationQueue operationQueue2 = OperationQueue.INSTANCE;
      queuedOperation.added = true;
    }
    // The callable records whether it was queued before the exception is thrown, so isAdded is
    // false for a rejected duplicate.
    tmoCallable.setAdded(queuedOperation.added);
    if (!tmoCallable.isAdded()) {
      ExceptionCode code = ExceptionCode.DUPLICATE_NETWORK_OPERATION;
      throw new CustomException.DuplicateNetworkOperationException(code.getErrorCode(),
                                                                   code.getErrorDescription() + " " + queuedOperation.name);
    }
  }
}
