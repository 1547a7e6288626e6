package dat.session;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.valsaro.datsdk.helperlib.sit.http.AkaTokenRequestWith3GppAuth;
import com.valsaro.datsdk.helperlib.sit.http.MultiResponseWith3GppAuth;
import com.valsaro.datsdk.helperlib.sit.http.X3GppAuthenticationResponse;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.networkhandler.operations.NetworkCallable;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import app.util.ChartRenderer;
import exception.factory.ExceptionFactory;
import f.g.b.request.AppConfig;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Response;
import sim.token.CarrierTokenInfo;

/**
 * Fetches the SIM's carrier token from the carrier's entitlement server with the
 * "3gppAuthentication" phase: the server's AKA challenge is answered by the USIM, and the answer
 * is traded for the token.
 */
public class AkaCallable implements Callable<ArrayList<CarrierTokenInfo>> {
    public final Context context;

    public AkaCallable(Context context) {
        this.context = context;
    }

    public Observable<ArrayList<CarrierTokenInfo>> asObservable() {
        return Observable.fromCallable(this).subscribeOn(Schedulers.io());
    }

    @Override
    public ArrayList<CarrierTokenInfo> call() throws Exception {
        String imsi = DeviceIdentity.getImsi(context);
        if (imsi == null || imsi.isEmpty()) {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.NO_CARRIER_PRIVILEGES, "IMSI is not readable");
        }
        String url = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(AppConfig.instance.environment, "API_AKA_ENTITLEMENT");
        String deviceId = DeviceIdentity.getImei(context);
        String imsiEap = DeviceIdentity.buildNaiIdentity(imsi);
        X3GppAuthenticationResponse auth = post(url, new AkaTokenRequestWith3GppAuth(deviceId, imsiEap).toJson());
        if ((auth.akaToken == null || auth.akaToken.isEmpty()) && auth.akaChallenge != null) {
            String challenge = ChartRenderer.bytesToHex(Base64.decode(auth.akaChallenge, Base64.NO_WRAP));
            EapAkaResponse answer = new IccAuthenticator(context, 0).authenticateIcc(challenge);
            if (answer == null || answer.syncFailure) {
                throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.NO_AKA_TOKEN, "AKA challenge not answered");
            }
            String challengeRsp = Base64.encodeToString(answer.res, Base64.NO_WRAP);
            auth = post(url, new AkaTokenRequestWith3GppAuth(deviceId, imsiEap, challengeRsp, (int) (System.currentTimeMillis() / 1000L)).toJson());
        }
        if (auth.akaToken == null || auth.akaToken.isEmpty()) {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.NO_AKA_TOKEN, "errorCode " + auth.errorCode);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ArrayList<CarrierTokenInfo> tokens = new ArrayList<>();
        tokens.add(new CarrierTokenInfo(imsi, auth.akaToken, 0, "SIM", tm == null ? "" : tm.getSimOperatorName()));
        return tokens;
    }

    private X3GppAuthenticationResponse post(String url, String body) throws Exception {
        NetworkCallable<Object> callable = new NetworkCallable<>();
        callable.setName("AkaToken");
        Response response = (Response) callable.applyHeaders("Content-Type", "application/json").applyUrl(url)
                .applyRequestMethod("POST").applyPayload(body).call();
        JSONArray items = new JSONArray(response.body().string());
        ArrayList<String> jsonItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            jsonItems.add(items.getJSONObject(i).toString());
        }
        MultiResponseWith3GppAuth multiResponse = new MultiResponseWith3GppAuth();
        multiResponse.setJsonItems(jsonItems);
        if (multiResponse.authResponse == null) {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.NO_AKA_TOKEN, "no 3gppAuthentication response");
        }
        return multiResponse.authResponse;
    }
}
