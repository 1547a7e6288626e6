/*
 * Emits a single GeneralRequest for sending a REM report, then completes. It first checks that the
 * JSON is non-empty and that a Context is present. It then builds headers that include the
 * caller's authorization and a PoP signature, and looks up the target URL for the current
 * environment under API_REM_PAYLOAD. A failed check throws a MISSING_INPUT system exception
 * instead of emitting.
 */
package app.rem;

import android.content.Context;

import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;

import f.g.b.request.AppConfig;
import f.g.b.request.GeneralRequest;
import exception.factory.ExceptionFactory;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.HashMap;
import java.util.Objects;

public final class RemRequestSubscriber implements ObservableOnSubscribe<GeneralRequest> {
  public final String remJsonString;
  public final Context context;
  public final String authorization;

  public RemRequestSubscriber(String remJsonString, Context context, String authorization) {
    this.remJsonString = remJsonString;
    this.context = context;
    this.authorization = authorization;
  }

  @Override
  public final void subscribe(ObservableEmitter<GeneralRequest> observableEmitter) throws ASDKException {
    String remJson = this.remJsonString;
    Context context = this.context;
    String authorization = this.authorization;
    // The JSON check runs before the context check, so when both are missing the error names
    // remJSONString.
    if (remJson == null || remJson.length() == 0) {
      throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.MISSING_INPUT, "remJSONString is null");
    } else if (context != null) {
      // signPostWithPop receives this map holding the four headers added so far; x-authorization
      // is only added afterwards.
      HashMap hashMap = new HashMap();
      hashMap.put("content-type", "application/json; charset=utf-8");
      AppConfig appConfig = AppConfig.instance;
      // AppConfig.instance must be set, since its environment selects the URL below.
      Objects.requireNonNull(appConfig);
      hashMap.put("accept-language", AppLocale.getLocaleStringForApi(0));
      hashMap.put("x-device-id", "dXJuOmdzbWE6aW1laTo2MTUwMDEyODRmMDJkOWJh");
      hashMap.put("authorization", authorization);
      String signature = null;
      // Signing failures are logged and swallowed, which leaves the x-authorization header null
      // instead of stopping the request.
      try {
        signature = new PopImpl().signPostWithPop(hashMap, remJson);
      } catch (Exception e) {
        AsdkLog.e(e);
      }
      hashMap.put("x-authorization", signature);
      String remUrl = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(AppConfig.instance.environment, "API_REM_PAYLOAD");
      GeneralRequest.GeneralRequestBuilder generalRequestBuilder = new GeneralRequest.GeneralRequestBuilder();
      generalRequestBuilder.url = remUrl;
      generalRequestBuilder.headers = hashMap;
      generalRequestBuilder.body = remJson;
      observableEmitter.onNext(new GeneralRequest(generalRequestBuilder));
      observableEmitter.onComplete();
    } else {
      throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.MISSING_INPUT, "context is null");
    }
  }
}
