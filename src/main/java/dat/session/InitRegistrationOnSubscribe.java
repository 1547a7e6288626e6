/*
 * Emits the init-registration URL that is looked up under API_DAT_INIT_REG for the current
 * environment, once per subscription. The single INSTANCE is shared, and a null lookup becomes a
 * NullPointerException error in RxJava's emitter.
 */
package dat.session;

import f.g.b.request.AppConfig;

import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public final class InitRegistrationOnSubscribe implements ObservableOnSubscribe {
    public static final InitRegistrationOnSubscribe INSTANCE = new InitRegistrationOnSubscribe();

    @Override
    public final void subscribe(ObservableEmitter observableEmitter) throws ASDKException {
        observableEmitter.onNext(EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(AppConfig.instance.environment, "API_DAT_INIT_REG"));
    }
}
