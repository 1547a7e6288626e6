/*
 * Turns the HTTP response of a token call into stored device details for the client id given at
 * construction. On status 200 it deletes the cached token list and three per-client token entries
 * from the provider's preferences, then passes the response body to the provider's
 * storeDeviceDetails and returns that call's result. Any other status becomes a service exception.
 * Unlike DatResponseMapper, which reads the client id from AppConfig, this class receives the
 * client id from its caller.
 */
package dat.session;

import com.valsaro.asdkcommons.ASDKEnvPrefs;
import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;

import exception.factory.ExceptionFactory;

import io.reactivex.functions.Function;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ClientTokenClearMapper implements Function {
    public final DatTokenProvider provider;
    public final String clientId;

    public ClientTokenClearMapper(DatTokenProvider datTokenProvider, String clientId) {
        this.provider = datTokenProvider;
        this.clientId = clientId;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException {
        DatTokenProvider datTokenProvider = this.provider;
        String clientId = this.clientId;
        Response httpResponse = (Response) obj;
        // Only 200 counts as success; for example a 401 becomes ExceptionCode.fromCode("401")
        // together with the response's message.
        if (httpResponse.code() == 200) {
            // The old entries are removed before storeDeviceDetails runs, so no earlier values
            // under these keys remain next to what the new body stores.
            datTokenProvider.prefs.remove("com.valsaro.datsdk_aka_token_info_list");
            ASDKEnvPrefs prefs = datTokenProvider.prefs;
            prefs.remove(DATPrefs.Companion.getAKADatTokenKey(clientId));
            datTokenProvider.prefs.remove(DATPrefs.Companion.getAKATokenKey(clientId));
            datTokenProvider.prefs.remove(DATPrefs.Companion.getAKATokenTimeKey(clientId));
            // The body is read in full into a string; an IOException while reading leaves apply
            // through its throws clause.
            ResponseBody responseBody = httpResponse.body();
            return datTokenProvider.storeDeviceDetails(responseBody.string(), clientId);
        }
        throw ExceptionFactory.getInstance().createServiceException(ExceptionCode.fromCode(String.valueOf(httpResponse.code())), httpResponse.message());
    }
}
