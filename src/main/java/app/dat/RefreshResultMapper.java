package app.dat;

import androidx.work.ListenableWorker;

import app.util.ChartRenderer;
import dat.session.response.DatResponse;

import com.valsaro.datsdk.RefreshDatRxWorker;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Function;

/**
 * The DatResponse post Dat fetch result mapper for the Refresh Dat call.
 * Logs the requested and received DAT types and maps the response to a success result.
 *
 */
public class RefreshResultMapper implements Function<DatResponse, ListenableWorker.Result> {
    public final RefreshDatRxWorker.RefreshTask worker;

    public RefreshResultMapper(RefreshDatRxWorker.RefreshTask worker) {
        this.worker = worker;
    }

    @Override
    public ListenableWorker.Result apply(DatResponse result) throws Exception {
        // The type is read from the returned token itself.
        int receivedDatType = ChartRenderer.datTypeOf(result.datToken);
        String recDatTypeS = ChartRenderer.datTypeName(receivedDatType);
        // Reads the "DatType" key, which defaults to 0 when absent; the no-network path writes
        // "DAT_TYPE" instead.
        String reqDatTypeS = ChartRenderer.datTypeName(worker.rxWorker.getInputData().getInt("DatType", 0));
        AsdkLog.d("RefreshDatWorker: Refresh Dat Token for reqDatType: " + reqDatTypeS + "   received datType: " + recDatTypeS);
        // Always a success; a type mismatch is only logged.
        return new ListenableWorker.Result.Success();
    }
}
