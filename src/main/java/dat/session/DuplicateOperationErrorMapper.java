/*
 * An error-recovery function for RxJava streams, shared as a singleton. A duplicate network
 * operation error, whether thrown directly or wrapped as the immediate cause, completes the stream
 * with no items. Any other throwable is passed on unchanged as an error.
 */
package dat.session;

import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * Turns a duplicate network operation error into an empty stream and re-emits any other error.
 */
public final class DuplicateOperationErrorMapper implements Function<Throwable, Observable<Object>> {
    public static final DuplicateOperationErrorMapper INSTANCE = new DuplicateOperationErrorMapper();

        @Override
        public final Observable<Object> apply(Throwable given) {
            Observable<Object> result;
            // The cause is checked only one level deep, so a duplicate error nested further down
            // is re-emitted as an error.
            if (given instanceof CustomException.DuplicateNetworkOperationException) {
                result = Observable.empty();
            } else if (given.getCause() instanceof CustomException.DuplicateNetworkOperationException) {
                result = Observable.empty();
            } else {
                result = Observable.error(given);
            }
            return result;
        }
}
