/*
 * Side-effect consumer that logs a Pair at debug level, passing the Pair's string form after the
 * fixed message.
 */
package dat.session.network;

import android.util.Pair;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;

public final class SaveSuccessLogger implements Consumer {
    public static final SaveSuccessLogger instance = new SaveSuccessLogger();

    @Override
    public final void accept(Object p) {
        Pair pair = (Pair) p;
        AsdkLog.d("Save network details success", pair.toString());
    }
}
