/*
 * Maps an OkHttp response onto the shared ResponseState by recording its HTTP status code and
 * returning that same object.
 */
package app.rem;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Function;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import response.ResponseState;

public final class RemResponseHandler implements Function<Response, ResponseState> {
  public final ResponseState responseState;

  public RemResponseHandler(ResponseState responseState) {
    this.responseState = responseState;
  }

  @Override
  public final ResponseState apply(Response httpResponse) throws IOException {
    ResponseBody body = httpResponse.body();
    this.responseState.statusCode = httpResponse.code();
    // The body is read and logged only for status 200. Reading it consumes it, so it cannot be
    // read again afterwards.
    if (this.responseState.statusCode == 200) {
      AsdkLog.i("Rem API response : " + body.string());
    }
    return this.responseState;
  }
}
