/*
 * Handles the HTTP response of the token call for the app-wide client. On status 200 it clears the
 * cached token list and the three token entries keyed by AppConfig.instance.clientId. It then
 * stores the response body as device details through the provider and returns whatever that store
 * returns. Any other status becomes a service exception built from the status code and the
 * response message.
 */
package dat.session;

import f.g.b.request.AppConfig;

import com.valsaro.asdkcommons.ASDKEnvPrefs;
import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;

import exception.factory.ExceptionFactory;

import io.reactivex.functions.Function;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DatResponseMapper implements Function {
    public final DatTokenProvider provider;

    public DatResponseMapper(DatTokenProvider datTokenProvider) {
        this.provider = datTokenProvider;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException {
        DatTokenProvider datTokenProvider = this.provider;
        Response httpResponse = (Response) obj;
        if (httpResponse.code() == 200) {
            datTokenProvider.prefs.remove("com.valsaro.datsdk_aka_token_info_list");
            ASDKEnvPrefs prefs = datTokenProvider.prefs;
            // The client id is read from the shared AppConfig singleton each time apply runs, so
            // the keys that get cleared follow whatever client id is set at that moment.
            AppConfig appConfig = AppConfig.instance;
            String clientId = appConfig.clientId;
            prefs.remove(DATPrefs.Companion.getAKADatTokenKey(clientId));
            datTokenProvider.prefs.remove(DATPrefs.Companion.getAKATokenKey(appConfig.clientId));
            datTokenProvider.prefs.remove(DATPrefs.Companion.getAKATokenTimeKey(appConfig.clientId));
            ResponseBody responseBody = httpResponse.body();
            // The body can be read only once; the string is passed straight on to
            // storeDeviceDetails together with the same client id.
            String body = responseBody.string();
            return datTokenProvider.storeDeviceDetails(body, appConfig.clientId);
        }
        // For example, a 500 status becomes ExceptionCode.fromCode("500") with the response's
        // message text.
        throw ExceptionFactory.getInstance().createServiceException(ExceptionCode.fromCode(String.valueOf(httpResponse.code())), httpResponse.message());
    }
}
