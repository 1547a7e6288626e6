/*
 * Logs the JSON body and URL of a dat v2 request, taking the same (URL, JSONObject) pair that
 * DatV2Caller posts.
 */
package dat.session;

import android.util.Pair;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;

import org.json.JSONObject;

public final class DatV2RequestLogger
    implements Consumer {

    /**
     * One shared instance is enough because the consumer keeps no state.
     */
    public static final DatV2RequestLogger instance = new DatV2RequestLogger();

    @Override
    public final void accept(final Object request) {
        Pair pair = (Pair) request;
        String url = (String)pair.first;
        JSONObject json = (JSONObject)pair.second;

        AsdkLog.d("doDatV2Call request json" + json.toString());
        AsdkLog.d("doDatV2Call url: " + url);
    }
}
