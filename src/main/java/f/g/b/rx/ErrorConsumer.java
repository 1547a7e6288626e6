package f.g.b.rx;

import io.reactivex.functions.Consumer;

/**
 * A Rx consumer that ignores the errors
 *
 */
public class ErrorConsumer implements Consumer<Throwable> {
    /**
     * Swallows the error, so it does not reach the Rx global error handler.
     */
    @Override
    public void accept(Throwable throwable) throws Exception {
    }
}
