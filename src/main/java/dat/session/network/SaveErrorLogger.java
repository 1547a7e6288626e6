/*
 * Side-effect consumer that logs a Throwable at error level with a fixed message, and fails its
 * cast for any other input.
 */
package dat.session.network;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;

public final class SaveErrorLogger implements Consumer {
    public static final SaveErrorLogger instance = new SaveErrorLogger();

    @Override
    public final void accept(Object ex) {
        AsdkLog.e((Throwable) ex, "Save network details failed");
    }
}
