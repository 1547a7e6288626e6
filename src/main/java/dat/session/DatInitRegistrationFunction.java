/*
 * Builds and sends the device registration request as an RxJava Function applied to a request URL.
 * apply builds a JSON body from the device key, any previous key held in AppConfig.instance.name,
 * a fixed algorithm string, the transaction and client ids from AppConfig, and device info. It
 * posts that body through a NetworkCallable on the io scheduler and emits one Pair of the sent
 * body and the response.
 */
package dat.session;

import android.content.Context;
import android.util.Pair;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.networkhandler.operations.NetworkCallable;

import app.device.DeviceInfoUtils;
import app.util.ChartRenderer;
import f.g.b.request.AppConfig;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the DAT init registration body to the given URL and pairs the body with the response.
 */
public final class DatInitRegistrationFunction implements Function {
    public final Context context;
    public final InstanceHolder provider;
    public final String devicePk;

    public DatInitRegistrationFunction(InstanceHolder provider, Context context, String devicePk) {
        this.provider = provider;
        this.context = context;
        this.devicePk = devicePk;
    }

    @Override
    public final Object apply(Object url) throws ASDKException {
        InstanceHolder provider = this.provider;
        Context context = this.context;
        String devicePk = this.devicePk;
        String requestDispatcherUrl = (String)url;
        Objects.requireNonNull(provider);
        NetworkCallable callable = new NetworkCallable();

        callable.setName("Dat Init Reg");
        callable.setPreventDuplicates(true);
            JSONObject jsonObject = new JSONObject();
            String requestBody;
            try {
                jsonObject.put("Device_PK", devicePk);
                String oldDevicePk = AppConfig.instance.name;
                // Null and empty both count as no previous key. Once added, the old key is cleared
                // to an empty string in the shared AppConfig, so later registrations leave out
                // Old_Device_PK.
                if (oldDevicePk != null && !oldDevicePk.isEmpty()) {
                    jsonObject.put("Old_Device_PK", oldDevicePk);
                    AppConfig.instance.name = "";
                }

                // With org.json, putting a null value removes the mapping, so FCM_ID is left out
                // of the body rather than sent as null.
                jsonObject.put("FCM_ID", null);
                jsonObject.put("Algorithm", "AES-256-CBC");
                jsonObject.put("trans_id", AppConfig.instance.transactionId);
                JSONObject iamJson = new JSONObject();
                iamJson.put("client_id", AppConfig.instance.clientId);
                jsonObject.put("iam", iamJson);
                jsonObject.put("device", DeviceInfoUtils.getDeviceInfo(context));
                requestBody = jsonObject.toString();
            } catch (JSONException e) {
                throw new IllegalStateException("unable to build JSON post body", e);
            }
            AsdkLog.d(ChartRenderer.concat("dat init registration Request: ", requestBody));
        // take(1) ends the stream after the first response, and the Pair keeps the exact body that
        // was sent next to that response for the subscriber.
        return callable.applyHeaders("Content-Type", "application/json").applyUrl(requestDispatcherUrl)
            .applyRequestMethod("POST").applyPayload(requestBody).asObservable().subscribeOn(Schedulers.io())
            .map(response -> Pair.create(requestBody, response))
            .observeOn(Schedulers.io()).take(1);
    }
}
