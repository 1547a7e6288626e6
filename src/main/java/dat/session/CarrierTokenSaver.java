/*
 * Saves carrier token results for the owning DatTokenProvider, then hands off to its next token
 * request. As an RxJava Function, apply receives a list of CarrierTokenInfo. If useAka is set it
 * writes the whole list as JSON; otherwise it writes only the first entry's carrier token under a
 * clientId-specific key. In both cases it then stamps the write time, logs each entry and returns
 * owner.requestAkaToken(useAka) as the next stream.
 */
package dat.session;

import com.valsaro.asdkcommons.ASDKEnvPrefs;
import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import com.google.gson.Gson;
import f.g.b.request.AppConfig;
import io.reactivex.functions.Function;
import sim.token.CarrierTokenInfo;

import java.util.ArrayList;
import java.util.Iterator;

public final class CarrierTokenSaver implements Function<Object, io.reactivex.Observable<String>> {
    public final boolean useAka;
    public final DatTokenProvider owner;

    public CarrierTokenSaver(boolean useAka, DatTokenProvider owner) {
        this.useAka = useAka;
        this.owner = owner;
    }

    @Override
    public final io.reactivex.Observable<String> apply(Object arg) throws ASDKException {
        boolean useAka = this.useAka;
        DatTokenProvider owner = this.owner;

        // The upstream must emit an ArrayList of CarrierTokenInfo; any other type fails here with
        // a ClassCastException.
        ArrayList<CarrierTokenInfo> carrierTokenInfos = (ArrayList<CarrierTokenInfo>)arg;

        if (useAka) {
            ASDKEnvPrefs aSDKEnvPrefs = owner.prefs;
            String listToString = new Gson().toJson(carrierTokenInfos);

            aSDKEnvPrefs.writeString("com.valsaro.datsdk_aka_token_info_list", listToString);
        } else {
            ASDKEnvPrefs aSDKEnvPrefs = owner.prefs;
            DATPrefs.Companion prefsCompanion = DATPrefs.Companion;
            String clientId = AppConfig.instance.clientId;
            String tokenKey = prefsCompanion.getAKATokenKey(clientId);
            // Only the first entry is stored in this branch, and an empty list throws
            // IndexOutOfBoundsException here.
            String carrierToken = ((CarrierTokenInfo)carrierTokenInfos.get(0))
                .getCarrierToken();
            aSDKEnvPrefs.writeString(tokenKey, carrierToken);
        }

        ASDKEnvPrefs aSDKEnvPrefs = owner.prefs;
        DATPrefs.Companion prefsCompanion = DATPrefs.Companion;
        String clientId = AppConfig.instance.clientId;

        String timeKey = prefsCompanion.getAKATokenTimeKey(clientId);

        // The timestamp is written after either branch and uses device wall-clock time, not the
        // cached network time.
        aSDKEnvPrefs.writeLong(timeKey, System.currentTimeMillis());
        Iterator iterator = carrierTokenInfos.iterator();

        while(iterator.hasNext()) {
            CarrierTokenInfo tokenInfo = (CarrierTokenInfo)iterator.next();
            AsdkLog.d("carrierTokenRequest: %s", new Object[]{tokenInfo.toJson()});
        }

        return owner.requestAkaToken(useAka);
    }
}
