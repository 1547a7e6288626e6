/*
 * Builds the body for the DAT token call and emits it once, as a Pair of the endpoint URL and the
 * request JSON. It decodes the stored server DH public key and loads the device key pair. From
 * these it derives a shared secret, which supplies an AES key and an IV. The device-attributes
 * JSON is encrypted with AES-CBC and placed in the request as Base64, next to the device public
 * key, transaction id, client id, device info and biometric flags. A missing URL for API_DAT_TOKEN
 * fails the subscription after all of this work.
 */
package dat.session;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import f.g.b.request.AppConfig;
import app.device.DeviceInfoUtils;
import app.util.ChartRenderer;

import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.CryptoUtils;
import com.valsaro.popsigning.DHKeyPairHelper;

import exception.factory.ExceptionFactory;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceAttributesOnSubscribe implements ObservableOnSubscribe {
    public final DeviceAttributesBuilder builder;
    public final Context context;
    public final String popSigningKey;

    public DeviceAttributesOnSubscribe(DeviceAttributesBuilder deviceAttributesBuilder, Context context, String popSigningKey) {
        this.builder = deviceAttributesBuilder;
        this.context = context;
        this.popSigningKey = popSigningKey;
    }

    @Override
    public final void subscribe(ObservableEmitter observableEmitter) throws ASDKException {
        // Declared outside the try so the later JSON block can reuse the same helper to encode the
        // device public key.
        DHKeyPairHelper keyPairHelper;
        DeviceAttributesBuilder deviceAttributesBuilder = this.builder;
        Context appContext = this.context;
        String signingKey = this.popSigningKey;
        Objects.requireNonNull(deviceAttributesBuilder);
        byte[] encryptedAttributes;
        try {
            // The server public key is read from DATPrefs and decoded in the NODE_JS_COMPATIBLE
            // format, the same format used when the device key is encoded below.
            String serverKeyEncoded = DATPrefs.getInstance().readString("com.valsaro.datsdk_server_pub_key", null);
            keyPairHelper = DHKeyPairHelper.INSTANCE;
            DHPublicKey serverPublicKey = keyPairHelper.decodeDHPublicKey(serverKeyEncoded, "NODE_JS_COMPATIBLE");
            AsdkLog.d("doDatV2Call : serverPublicKey  - %s", serverPublicKey);
            // The private half of this pair feeds the key agreement; the device public key sent as
            // Device_PK comes from the same helper.
            KeyPair keyPairFromEncryptedSP = keyPairHelper.getKeyPairFromEncryptedSP();
            PrivateKey devicePrivateKey = keyPairFromEncryptedSP.getPrivate();
            AsdkLog.d("doDatV2Call : devicePrivateKey loaded");
            byte[] commonSecret = deviceAttributesBuilder.generateCommonSecret(serverPublicKey, devicePrivateKey);
            AsdkLog.d("doDatV2Call : DH common secret generated");
            // The AES key is the front of the shared secret, cut to the size the helper reports
            // for AES-256-CBC. If that is 32 bytes, the IV is bytes 32 to 47. The secret then
            // needs at least 48 bytes, since Arrays.copyOfRange pads a short range with zeros.
            byte[] aesKey = CryptoUtils.INSTANCE.truncateToBytes(commonSecret, keyPairHelper.keyBitSizeByAlgo("AES-256-CBC"));
            AsdkLog.d("doDatV2Call : AES key derived");
            // the IV is the 16 bytes of the shared secret that follow the AES key
            byte[] iv = Arrays.copyOfRange(commonSecret, aesKey.length, 16 + aesKey.length);
            AsdkLog.d("doDatV2Call : IV: %s", Base64.encodeToString(iv, Base64.NO_WRAP));
            JSONObject deviceAttributes = deviceAttributesBuilder.buildDeviceAttributes(keyPairFromEncryptedSP, appContext, signingKey);
            AsdkLog.d("doDatV2Call : deviceAttributes built, before encryption");
            // The plaintext is the UTF-8 encoding of the attributes JSON string.
            byte[] bytes = deviceAttributes.toString().getBytes(Charset.forName("UTF-8"));
            // The IV comes from the shared secret, so the same key pair always yields the same IV.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            // PKCS7 padding rounds the ciphertext up to the next full 16-byte block: 70 bytes of
            // JSON encrypt to 80 bytes, and exactly 64 bytes also become 80.
            encryptedAttributes = cipher.doFinal(bytes);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            // Each listed crypto failure is rethrown as NULL_VALUE, using a fixed text when the
            // exception has no message. ASDKExceptions from the builder are not caught here and
            // propagate unchanged.
            GeneralSecurityException generalSecurityException = e;
            String message;
            if (generalSecurityException.getMessage() == null) {
                message = "DoDatV2Call.getUnEnrichedDAtDeviceAttributes";
            } else {
                message = generalSecurityException.getMessage();
            }
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.NULL_VALUE, message);
        }
        AsdkLog.d("doDatV2Call device attributes" + encryptedAttributes);
        if (encryptedAttributes == null && encryptedAttributes.length == 0) {
            AsdkLog.d("doDatV2Call : updateUnEnrichedDatReqJson : Device attributes are missing");
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.MISSING_INPUT, "Device attributes are missing");
        }
        JSONObject requestJson;
        try {
            // The device public key is encoded in the same NODE_JS_COMPATIBLE format the server
            // key was decoded from.
            String encodeDHPublicKey = keyPairHelper.encodeDHPublicKey("NODE_JS_COMPATIBLE");
            AsdkLog.d("doDatV2Call : encoded devicePublicKey  - %s", encodeDHPublicKey);
            requestJson = new JSONObject();
            // Base64.NO_WRAP keeps the value on one line inside the JSON string.
            String encodedAttributes = Base64.encodeToString(encryptedAttributes, Base64.NO_WRAP);
            AsdkLog.d("doDatV2Call : deviceAttributes: " + encodedAttributes);
            requestJson.put("Device_Attributes", encodedAttributes);
            requestJson.put("Device_PK", encodeDHPublicKey);
            AppConfig appConfig = AppConfig.instance;
            // The transaction id and client id come from the shared AppConfig at the time of
            // subscription.
            requestJson.put("trans_id", appConfig.transactionId);
            // Flags are sent as the strings "true" or "false" rather than JSON booleans;
            // isDeviceBioRegistered is always "false".
            requestJson.put("isPushNotificationsEnabled", String.valueOf(DeviceInfoUtils.areNotificationsEnabled(appContext)));
            JSONObject iamJson = new JSONObject();
            iamJson.put("client_id", appConfig.clientId);
            requestJson.put("iam", iamJson);
            requestJson.put("device", DeviceInfoUtils.getDeviceInfo(appContext));
            requestJson.put("isDeviceBioEnrolled", String.valueOf(ChartRenderer.isBioEnrolled(appContext)));
            requestJson.put("isDeviceBioCapable", String.valueOf(ChartRenderer.isBioCapable(appContext)));
            requestJson.put("isDeviceBioRegistered", String.valueOf(false));
            AsdkLog.d("un-enriched datRequest json: " + requestJson.toString());
        } catch (JSONException e) {
            AsdkLog.e("unable to build JSON post body %s", e, new Object[0]);
            // Any failure while filling the JSON surfaces as ILLEGAL_STATE with the JSON error's
            // message.
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.ILLEGAL_STATE, e.getMessage());
        }
        // The URL is looked up only after the body is built, so a missing API_DAT_TOKEN entry is
        // found after the encryption has already run.
        String environmentConfig = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(AppConfig.instance.environment, "API_DAT_TOKEN");
        if (environmentConfig == null) {
            throw ExceptionFactory.getInstance().createCustomException(ExceptionCode.MISSING_INPUT, "url for dat is missing");
        }
        // Emits a single Pair and does not call onComplete here, so downstream code should take
        // the first item instead of waiting for completion.
        observableEmitter.onNext(new Pair<>(environmentConfig, requestJson));
    }
}
