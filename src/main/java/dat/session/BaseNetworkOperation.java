/*
 * Base for task-chain steps that call the network. It holds the Android context and one
 * SessionAction builder for each operation. recordApiStart puts the route, provider and start time
 * into that builder. reportFailure marks the "network_auth_token" report data as failed, then
 * records a crash and an action from the same builder, stamped with the cached network time.
 */
package dat.session;

import android.content.Context;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import app.rem.RemReporter;

public abstract class BaseNetworkOperation extends BaseOperation {
    public final Context context;
    /**
     * Shared by every call on this operation, so the fields put by recordApiStart are still
     * present when reportFailure builds the SessionAction from it.
     */
    public final SessionAction.Builder sessionActionBuilder;

    public BaseNetworkOperation(Context context) {
        super();
        this.context = context;
        this.sessionActionBuilder = new SessionAction.Builder();
    }

    public final long getNetworkTimeMillis() throws ASDKException {
        return NetworkTime.getInstance(this.context).getCachedTime();
    }

    public final void reportFailure(ASDKException ex) throws ASDKException {
        RemReporter.getReportData("network_auth_token").status = "failed";

        RemReporter.recordCrash(this.sessionActionBuilder, ex, this.getNetworkTimeMillis(), "network_auth_token");
        RemReporter.recordAction(this.context, new SessionAction(this.sessionActionBuilder), "network_auth_token");
    }

    public final void recordApiStart(String url, String apiProvider, long apiStartTime) {
        SessionAction.Builder sab = this.sessionActionBuilder;
        sab.put("apiRoute", url);
        sab.put("apiProvider", apiProvider);
        sab.putTime("apiStartTime", apiStartTime);
    }
}
