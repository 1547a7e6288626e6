package f.g.b.rx;

import android.util.Pair;

import io.reactivex.functions.BiFunction;

/**
 * A simple implementation of BiFunction to return the combination
 * of the Throwable and Integer retry as a Pair item
 *
 */
public class RetryCountZipper implements BiFunction<Throwable, Integer, Pair<Throwable, Integer>> {

    /**
     * Overridden BiFunction which takes the input thrown and
     * the associated retrycount value to send it back a single awaiting
     * consumer
     *
     * @param throwable The Throwable instance thrown
     * @param retry The "int" incrementing count of the number of try
     * @return The combined pair instance
     */
    @Override
    public Pair<Throwable, Integer> apply(Throwable throwable, Integer retry) {
        // Pairs each error with its attempt number, in the form RetryDelayFunction expects.
        return new Pair<>(throwable, retry);
    }
}
