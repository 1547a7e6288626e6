package f.g.b.rx;

import android.util.Pair;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * The retry handler Function for implementing retry-logic
 *
 */
public class RetryDelayFunction implements Function<Pair<Throwable, Integer>, Observable<?>> {

    /**
     * Overridden function which implements the retry logic based on retryCount.
     * Errors out on the third try, otherwise waits 2^retryCount seconds.
     *
     * @param functionResponse The pair of the error and the retry count
     * @return
     */
    @Override
    public Observable<?> apply(Pair<Throwable, Integer> functionResponse) throws Exception {
        // Count from the zipper; unboxing fails on null.
        int retryCount = functionResponse.second;
        AsdkLog.d("RetryWhen call count %s", String.valueOf(retryCount));

        // Only exactly 3 ends the retries; the count must start below 3 and rise by one each time.
        if (retryCount == 3) {
            return Observable.error(functionResponse.first);
        }

        // Waits 2^n seconds: 1, 2 and 4 seconds for counts 0, 1 and 2.
        long delay = (long) Math.pow(2, retryCount);

        return Observable.timer(delay, TimeUnit.SECONDS);
    }
}
