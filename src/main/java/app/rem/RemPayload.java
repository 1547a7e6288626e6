/*
 * Holds the session information for one report as a plain data object. Gson writes each public
 * field under the upper-case key in its SerializedName annotation. Every field is a string except
 * AUTH_PARAMS, which is a string map, so yes/no values are carried as text.
 */
package app.rem;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RemPayload {
    /**
     * Starts as "failed", so a payload that is never marked otherwise reports a failure.
     */
    @SerializedName(value = "STATUS")
    public String status = "failed";
    @SerializedName(value = "SYSTEM_MESSAGE")
    public String systemMessage;
    @SerializedName(value = "APP_VERSION")
    public String appVersion;
    @SerializedName(value = "SDK_ID")
    public String sdkId;
    @SerializedName(value = "TRANS_ID")
    public String transID;
    @SerializedName(value = "LOGIN_ID")
    public String loginId;
    @SerializedName(value = "USER_MESSAGE")
    public String userMessage;
    @SerializedName(value = "SSO_TTL_REMAINING")
    public String ssoTtlRemaining;
    @SerializedName(value = "TRANS_END")
    public String transEnd;
    @SerializedName(value = "TRANS_START")
    public String transStart;
    @SerializedName(value = "APP_NAME")
    public String appName;
    @SerializedName(value = "NETWORK_TYPE")
    public String networkType;
    /**
     * The reporter looks here for a "client_id" entry before it falls back to the configured
     * client id. The map may be null.
     */
    @SerializedName(value = "AUTH_PARAMS")
    public Map<String, String> authParams;
    @SerializedName(value = "FLOW")
    public String flow;
    @SerializedName(value = "MICRO_SERVICE_ENV")
    public String microServiceEnv;
    @SerializedName(value="FLOW_COMPONENT")
    public String flowComponent;
    @SerializedName(value="KEEP_ME_LOGGED_IN")
    public String keepMeLoggedIn;
    /**
     * These flags hold the text of a boolean, "true" or "false", as set through String.valueOf.
     */
    @SerializedName(value="IS_DEVICE_BIO_CAPABLE")
    public String isDeviceBioCapable;
    @SerializedName(value="IS_DEVICE_BIO_ENROLLED")
    public String isDeviceBioEnrolled;
    @SerializedName(value="IS_DEVICE_BIO_REGISTERED")
    public String isDeviceBioRegistered;
    @SerializedName(value="BIOMETRY_TYPE")
    public String biometryType;
    @SerializedName(value="IS_PUSH_NOTIFICATION_ENABLED")
    public String isPushNotificationEnabled;
    @SerializedName(value="FAILURE_REASON")
    public String failureReason;
    @SerializedName(value="CLIENT_ID")
    public String clientId;
}
