package dat.session;

import com.valsaro.exceptionhandlersdk.exception.custom.CustomException$DuplicateNetworkOperationException;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;

/**
 * Turns a duplicate network operation error into an empty stream and re-emits any other error.
 */
public final class DuplicateOperationErrorMapper implements Function<Throwable, Observable<Object>> {
    public static final DuplicateOperationErrorMapper INSTANCE = new DuplicateOperationErrorMapper();

        @Override
        public final Observable<Object> apply(Throwable given) {
            Observable<Object> result;
            // The cause is checked too, so a duplicate error wrapped one level deep is also
            // swallowed; deeper nesting is re-emitted.
            if (given instanceof CustomException$DuplicateNetworkOperationException) {
                result = j.b.a0.e.d.f_2.a;
            } else if ((Throwable)given.getCause() instanceof CustomException$DuplicateNetworkOperationException) {
                result = j.b.a0.e.d.f_2.a;
            } else {
                // Wraps the original throwable so subscribers receive the same error instance.
                Functions.f_2 errorSupplier = new Functions.f_2(given);
                result = new j.b.a0.e.d.g_2<>(errorSupplier);
            }
            return result;
        }
}
