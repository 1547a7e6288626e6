package app.rem;

import com.valsaro.networkhandler.operations.NetworkCallable;

import f.g.b.request.GeneralRequest;
import j.b.e0.Schedulers;
import j.b.z.Function;
import n.Response;
import response.ResponseState;

/**
 * Turns a prepared request into a POST of the report JSON and returns the resulting observable.
 */
public final class RemRequestMapper implements Function<GeneralRequest, Object> {
  public final String remJsonString;

  public RemRequestMapper(String remJsonString) {
    this.remJsonString = remJsonString;
  }

  @Override
  public final Object apply(GeneralRequest generalRequest) {
    NetworkCallable networkCallable = new NetworkCallable();
    ResponseState responseState = new ResponseState();
    networkCallable.setName("Send Rem Report");
    // The call runs on Schedulers.c, and the response is reduced to a ResponseState by
    // RemResponseHandler.
    return networkCallable.applyUrl(generalRequest.url).applyRequestMethod("POST").applyHeaders(generalRequest.headers).applyPayload(this.remJsonString).asObservable().c(Response.class).i(Schedulers.c).h(new RemResponseHandler(responseState)).n(Schedulers.c).k();
  }
}
