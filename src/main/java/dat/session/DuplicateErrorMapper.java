/*
 * Used as an RxJava error-resume function: a DuplicateNetworkOperationException becomes an empty
 * stream that completes with no items, and any other throwable is re-emitted unchanged as an
 * error.
 */
package dat.session;

import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

public class DuplicateErrorMapper implements Function<Throwable, ObservableSource<String>> {
    @Override
    public ObservableSource<String> apply(Throwable throwable) throws Exception {
        if (throwable instanceof CustomException.DuplicateNetworkOperationException) {
            return Observable.empty();
        } else {
            return Observable.error(throwable);
        }
    }
}
