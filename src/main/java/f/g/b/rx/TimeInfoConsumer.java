package f.g.b.rx;

import com.valsaro.commonssdk.ntp.TimeInfo;

import io.reactivex.functions.Consumer;

/**
 * A consumer that ignores the received {@link TimeInfo}
 *
 */
public class TimeInfoConsumer implements Consumer<TimeInfo> {

    /**
     * Does nothing; it gives subscribe calls a consumer when the value is not needed.
     */
    @Override
    public void accept(TimeInfo timeInfo) throws Exception {
    }
}
