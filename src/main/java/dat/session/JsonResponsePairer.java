package dat.session;

import android.util.Pair;

import io.reactivex.functions.Function;

import org.json.JSONObject;

/**
 * After a successful v2 dat call, pair original payload as a JSON string
 * with the response
 */
public final class JsonResponsePairer implements Function {

    public final JSONObject json;

    /**
     * Pairs the request JSON string with the HTTP response so later steps see both.
     */
    public JsonResponsePairer(JSONObject json) { this.json = json; }
    @Override
    public final Object apply(Object httpResponse) {
        JSONObject jsonObject = this.json;
        return Pair.create(jsonObject.toString(), httpResponse);
    }
}
