/*
 * Specialises BaseDatManager by supplying a type code of 1 and a fixed token key; construction and
 * all other behaviour come from the base class.
 */
package dat.session;

import android.content.Context;

import app.dat.BaseDatManager;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

public class DatTokenStore extends BaseDatManager {

    public DatTokenStore(Context context, String clientId, String transactionId, String passcode) throws ASDKException {
        super(context, clientId, transactionId, passcode);
    }

    @Override
    public int getDatType() {
        return 1;
    }

    @Override
    public String getDatTokenKey() {
        return "com.valsaro.datsdk_dat_token";
    }
}
