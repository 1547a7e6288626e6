/*
 * Prepares the two inputs for the encrypted device-attributes request. buildDeviceAttributes reads
 * the IMSI, IMEI and MSISDN where permissions allow. It puts each non-empty value into a JSON
 * object, along with the PoP signing key. generateCommonSecret runs a Diffie-Hellman agreement
 * between a server public key and a device private key. DeviceAttributesOnSubscribe calls the
 * second method first and uses the resulting secret to encrypt the JSON from the first.
 */
package dat.session;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import f.g.b.request.AppConfig;
import f.g.b.network.NetworkMonitor;
import app.device.DeviceInfoUtils;
import app.util.ChartRenderer;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import exception.factory.ExceptionFactory;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

import javax.crypto.KeyAgreement;

import org.json.JSONObject;

public class DeviceAttributesBuilder {
    public static DeviceAttributesBuilder instance;

    /**
     * Throws a NullPointerException if AppConfig.instance is unset. A SecurityException while
     * reading identifiers leaves them null or empty instead of failing the build.
     */
    public final JSONObject buildDeviceAttributes(KeyPair keyPair, Context context, String popSigningKey) throws ASDKException {
        Objects.requireNonNull(AppConfig.instance);
        String imsi = null;
        String imei = null;
        String msisdn = null;
        try {
            // If this throws a SecurityException, the outer catch skips both the IMEI and the
            // MSISDN steps, so all three stay null and none of them are written.
            imsi = ChartRenderer.getImsi(context);
            // The IMEI is read only on a debuggable build or when the app has carrier privileges;
            // otherwise it is an empty string and is left out of the JSON.
            if (NetworkMonitor.isDebuggable(context) || DeviceInfoUtils.hasCarrierPrivileges(context)) {
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // On API 26 and later getImei is used; older versions fall back to
                    // getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = telephonyManager.getImei();
                    } else {
                        imei = telephonyManager.getDeviceId();
                    }
                } catch (SecurityException e) {
                    AsdkLog.e(e);
                    imei = "";
                }
            } else {
                imei = "";
            }
            msisdn = ChartRenderer.getMsisdn(context);
        } catch (SecurityException e) {
            AsdkLog.e(e + " Using empty values for imsi, imei and msisdn");
        }
        JSONObject attributes = new JSONObject();
        try {
            AsdkLog.d("doDatV2Call : FCM ID:%s", new Object[]{null});
            // Null and empty strings are both skipped, so the JSON holds only the identifiers that
            // were actually read.
            if (msisdn != null && !msisdn.isEmpty()) {
                attributes.put("msisdn", msisdn);
            }
            if (imei != null && !imei.isEmpty()) {
                attributes.put("imei", imei);
            }
            if (imsi != null && !imsi.isEmpty()) {
                attributes.put("imsi", imsi);
            }
            // Pop_Signing_Key is added unconditionally; with org.json a null value removes the key
            // instead of storing JSON null.
            attributes.put("Pop_Signing_Key", popSigningKey);
            return attributes;
        } catch (Exception e) {
            // A JSONException from put surfaces as an ILLEGAL_STATE system exception.
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.ILLEGAL_STATE, "can't build deviceAttributesJson element" + e);
        }
    }

    /**
     * A missing key on either side fails at once with NULL_VALUE, before any provider lookup.
     */
    public final byte[] generateCommonSecret(PublicKey publicKey, PrivateKey privateKey) throws ASDKException {
        if (publicKey == null) {
            AsdkLog.d("doDatV2Call : generateCommonSecret: Server public key is missing");
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.NULL_VALUE, "Server public key is missing");
        }
        if (privateKey == null) {
            AsdkLog.d("doDatV2Call : generateCommonSecret: Device private key is missing");
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.NULL_VALUE, "Device private key is missing");
        }
        try {
            // A single doPhase with lastPhase set to true completes a two-party agreement.
            // generateSecret returns the raw shared secret, whose length is set by the DH group of
            // the keys.
            KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
            return keyAgreement.generateSecret();
        } catch (Exception e) {
            // Any provider failure, such as a key of the wrong type or mismatched DH parameters,
            // is logged and rethrown as UN_SUPPORTED_OPERATION.
            AsdkLog.e(e.getMessage());
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.UN_SUPPORTED_OPERATION, e.getMessage());
        }
    }
}
