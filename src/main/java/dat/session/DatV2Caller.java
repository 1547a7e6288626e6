/*
 * Turns a (URL, JSON payload) pair into a one-shot POST request stream whose result pairs the sent
 * payload text with the HTTP response.
 */
package dat.session;

import android.util.Pair;

import app.util.ChartRenderer;

import com.valsaro.networkhandler.operations.NetworkCallable;

import io.reactivex.Scheduler;
import io.reactivex.functions.Function;

import org.json.JSONObject;

public final class DatV2Caller implements Function {

    /**
     * Selects the service whose name, with a V2 suffix, labels every request this instance builds.
     */
    public final int serviceId;

    public DatV2Caller(int serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public final Object apply(Object obj) {
        int serviceId = this.serviceId;
        Pair it = (Pair)obj;
        String url = (String)it.first;
        JSONObject payload = (JSONObject)it.second;

        NetworkCallable networkCallable = new NetworkCallable();
        networkCallable.setPreventDuplicates(true);
        networkCallable.setName(ChartRenderer.getServiceName(serviceId) + "V2");

        // The same I/O scheduler both runs the request and delivers its result.
        final Scheduler defaultObserveOnScheduler = io.reactivex.schedulers.Schedulers.io();

        // take(1) ends the stream after the first response, so at most one paired result reaches
        // subscribers.
        return networkCallable.
                applyHeaders("Content-Type", "application/json").
                applyUrl(url).
                applyRequestMethod("POST").
                applyPayload(payload.toString()).
                asObservable().
                subscribeOn(defaultObserveOnScheduler).
                map(new JsonResponsePairer(payload)).
                observeOn(defaultObserveOnScheduler).
                take(1);
    }
}
