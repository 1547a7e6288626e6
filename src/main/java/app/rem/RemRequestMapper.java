/*
 * Maps a prepared GeneralRequest to an Observable that POSTs the REM JSON to the request's URL
 * with its headers, reducing the HTTP response to a ResponseState.
 */
package app.rem;

import com.valsaro.networkhandler.operations.NetworkCallable;

import f.g.b.request.GeneralRequest;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Function;
import okhttp3.Response;
import response.ResponseState;

public final class RemRequestMapper implements Function<GeneralRequest, io.reactivex.Observable<ResponseState>> {
  public final String remJsonString;

  public RemRequestMapper(String remJsonString) {
    this.remJsonString = remJsonString;
  }

  @Override
  public final io.reactivex.Observable<ResponseState> apply(GeneralRequest generalRequest) {
    NetworkCallable networkCallable = new NetworkCallable();
    // A fresh ResponseState is made on each apply call and given to RemResponseHandler, which
    // fills in its status code and returns it.
    ResponseState responseState = new ResponseState();
    // Because of take(1), the chain emits at most one ResponseState. The body sent is this
    // mapper's JSON, not the body stored in the request.
    networkCallable.setName("Send Rem Report");
    // The call runs on the io scheduler, and the response is reduced to a ResponseState by
    // RemResponseHandler.
    return networkCallable.applyUrl(generalRequest.url).applyRequestMethod("POST").applyHeaders(generalRequest.headers).applyPayload(this.remJsonString).asObservable().cast(Response.class).subscribeOn(Schedulers.io()).map(new RemResponseHandler(responseState)).observeOn(Schedulers.io()).take(1);
  }
}
