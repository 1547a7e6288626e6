package dat.session;

import android.content.Context;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.networkhandler.operations.NetworkCallable;
import com.valsaro.popsigning.CryptoUtils;
import com.valsaro.popsigning.RsaKeyPairHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.dat.BaseDatManager;
import app.device.DeviceInfoUtils;
import app.util.ChartRenderer;
import exception.factory.ExceptionFactory;
import f.g.b.request.AppConfig;
import io.reactivex.Observable;
import okhttp3.Response;

/**
 * The DAT manager for DAT type 3 (AKA): the SIM's carrier token, fetched with a USIM AKA exchange,
 * is traded for a DAT at the AKA token endpoint.
 */
public class DatTokenProvider extends BaseDatManager {

    public DatTokenProvider(Context context, String environment, String clientId, String transactionId) throws ASDKException {
        super(context, environment, clientId, transactionId);
    }

    @Override
    public int getDatType() {
        return 3;
    }

    @Override
    public String getDatTokenKey() {
        return DATPrefs.getAKADatTokenKey(AppConfig.instance.clientId);
    }

    /**
     * Reuses the stored carrier token while it is fresh, else runs the AKA exchange first.
     */
    @Override
    public Observable<String> makeDatV2Call() {
        return networkTime.getTimeObservable()
                .flatMap(new AkaTokenTransform(this, false, false))
                .cast(String.class);
    }

    /**
     * Posts the stored carrier token (one, or the list of every SIM's when [useTokenList]) with
     * the encrypted device attributes, and stores the DAT that comes back.
     */
    public Observable<String> requestAkaToken(boolean useTokenList) throws ASDKException {
        String clientId = AppConfig.instance.clientId;
        String url = environmentSdkAgent.getEnvironmentConfig(AppConfig.instance.environment,
                useTokenList ? "API_DAT_AKA_TOKEN_V4" : "API_DAT_AKA_TOKEN_V3");
        SessionAction.Builder builder = new SessionAction.Builder();
        builder.put("apiRoute", url);
        builder.put("apiProvider", "dat");
        builder.putTime("apiStartTime", networkTime.getCachedTime());
        JSONObject request = new JSONObject();
        try {
            request.put("trans_id", AppConfig.instance.transactionId);
            JSONObject iam = new JSONObject();
            iam.put("client_id", clientId);
            request.put("iam", iam);
            if (useTokenList) {
                request.put("carrier_token_info", new org.json.JSONArray(prefs.readString("com.valsaro.datsdk_aka_token_info_list", "[]")));
            } else {
                request.put("carrier_token", prefs.readString(DATPrefs.getAKATokenKey(clientId), null));
            }
            request.put("device", DeviceInfoUtils.getDeviceInfo(context));
            request.put("Device_Attributes", getDeviceAttributes());
            request.put("isDeviceBioEnrolled", String.valueOf(ChartRenderer.isBioEnrolled(context)));
            request.put("isDeviceBioCapable", String.valueOf(ChartRenderer.isBioCapable(context)));
            request.put("isPushNotificationsEnabled", String.valueOf(DeviceInfoUtils.areNotificationsEnabled(context)));
        } catch (JSONException e) {
            throw ExceptionFactory.getInstance().wrapException(e, e.getMessage());
        }
        NetworkCallable<Object> callable = new NetworkCallable<>();
        callable.setName(useTokenList ? "DatV4" : "DatV3");
        return callable.applyHeaders("Content-Type", "application/json").applyUrl(url)
                .applyRequestMethod("POST").applyPayload(request.toString()).asObservable()
                .map(new DatResponseMapper(this))
                .cast(String.class)
                .doOnNext(new SessionActionConsumer(builder, this))
                .doOnError(new SessionErrorHandler(builder, this));
    }

    /**
     * The Device_Attributes of a DAT request: the device's attributes encrypted with the key
     * shared with the DAT server.
     */
    public String getDeviceAttributes() throws ASDKException {
        try {
            DeviceAttributesBuilder builder;
            synchronized (DeviceAttributesBuilder.class) {
                if (DeviceAttributesBuilder.instance == null) {
                    DeviceAttributesBuilder.instance = new DeviceAttributesBuilder();
                }
                builder = DeviceAttributesBuilder.instance;
            }
            String popKey = com.valsaro.popsigning.CryptoUtils.INSTANCE.publicKeyToPem(
                    com.valsaro.popsigning.RsaKeyPairHelper.INSTANCE.getDevicePublicKey());
            android.util.Pair pair = (android.util.Pair) Observable.create(new DeviceAttributesOnSubscribe(builder, context, popKey)).blockingFirst();
            return ((JSONObject) pair.second).getString("Device_Attributes");
        } catch (Exception e) {
            throw ChartRenderer.toAsdkException(e);
        }
    }

    /**
     * Stores the DAT of a 200 answer ("Device_Details") for the client, with the device's RSA key,
     * and returns it.
     */
    public String storeDeviceDetails(String body, String clientId) throws ASDKException {
        try {
            String dat = new JSONObject(body).getString("Device_Details");
            prefs.writeString(DATPrefs.getAKADatTokenKey(clientId), dat);
            // The RSA key the AKA DAT is bound to is kept with it, as after a successful LDAT call,
            // so the next read does not find it stale and drop the DAT.
            prefs.writeString(DATPrefs.PREFS_RSA_DEVICE_PUBLIC_KEY,
                    CryptoUtils.encodePublicKey(RsaKeyPairHelper.INSTANCE.getDevicePublicKey()));
            return dat;
        } catch (JSONException e) {
            throw ExceptionFactory.getInstance().createServiceException(ExceptionCode.fromCode("500"), body);
        }
    }

    public String parseDatResponse(Response response, String clientId) throws Exception {
        return (String) new ClientTokenClearMapper(this, clientId).apply(response);
    }

    public void onDatSuccess(SessionAction.Builder builder) throws Exception {
        new SessionActionConsumer(builder, this).accept(null);
    }

    public void onDatError(SessionAction.Builder builder, Throwable error) throws Exception {
        new SessionErrorHandler(builder, this).accept(error);
    }
}
