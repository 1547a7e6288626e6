/*
 * Holds one REM transaction payload and an ordered list of session actions, and serializes both
 * into a single flat JSON object with fixed keys. Values come from the RemPayload, from BuildInfo
 * and AppConfig, and from the constants "sdk" and "android". JSON and iteration errors are
 * rethrown as ASDKException through ExceptionFactory.
 */
package com.valsaro.remmodule;

import androidx.annotation.Keep;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import f.g.b.device.BuildInfo;
import f.g.b.request.AppConfig;
import exception.factory.ExceptionFactory;
import app.rem.RemPayload;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data of a REM transaction report and its session actions.
 */
public class REMReport {
    
    /**
     * Must be set before convertToJsonString, which reads it on its first line; the no-argument
     * constructor leaves it null.
     */
    public RemPayload sessionInfo;
    /**
     * A plain ArrayList; changing it while convertToJsonString iterates can raise
     * ConcurrentModificationException, which that method turns into an ASDKException.
     */
    public List<SessionAction> sessionActions = new ArrayList<SessionAction>();

    public REMReport(RemPayload payload) {
        this.sessionInfo = payload;
    }

    /**
     * This operation is to add session Action.
     *
     * @param payload session action to add
     * @throws ASDKException if payload is null
     */
    @Keep
    public void addSessionAction(SessionAction payload) throws ASDKException {
        // A null action is rejected with a MISSING_INPUT system exception instead of being stored.
        if (payload != null) {
            this.sessionActions.add(payload);
        } else {
            throw ExceptionFactory.getInstance().createSystemException(ExceptionCode.MISSING_INPUT, "REMSessionAction Object is null");
        }
    }

    /**
     * This operation is to get report as Json String.
     *
     * @return the report as JSON string
     * @throws ASDKException if the report cannot be built
     */
    @Keep
    public String convertToJsonString() throws ASDKException {
        JSONObject jsonObject = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so any null payload field is
            // left out of the output rather than written as null.
            jsonObject.put("networkType", sessionInfo.networkType);
            jsonObject.put("appVersion", sessionInfo.appVersion);
            jsonObject.put("componentName", "sdk");
            jsonObject.put("sdkVersion", AppConfig.instance.sdkVersionName);
            jsonObject.put("platform", "android");
            jsonObject.put("deviceOSVersion", BuildInfo.osVersion);
            jsonObject.put("deviceModel", BuildInfo.deviceModel);
            jsonObject.put("ssoTtlRemaining", sessionInfo.ssoTtlRemaining);
            jsonObject.put("transId", sessionInfo.transID);

            try{
                JSONArray actionsBuilder = new JSONArray();
                for (SessionAction currentAction : sessionActions) {
                    // The list is public and can be filled directly, so nulls are skipped here
                    // too.
                    if (currentAction != null) {
                        actionsBuilder.put(currentAction.json);
                    }
                }
                jsonObject.put("sessionActions", actionsBuilder);
            }catch (ConcurrentModificationException e){
                AsdkLog.e("RemTransaction Runtime Error - ConcurrentModificationException" + e.getLocalizedMessage());
                throw ExceptionFactory.getInstance().createSdkException(e, e.getMessage());
            }

            jsonObject.put("flow", sessionInfo.flow);
            jsonObject.put("loginId", sessionInfo.loginId);
            jsonObject.put("sdkId", sessionInfo.sdkId);
            jsonObject.put("status", sessionInfo.status);
            jsonObject.put("clientId", sessionInfo.clientId);
            jsonObject.put("transStartTime",sessionInfo.transStart);
            jsonObject.put("transEndTime",sessionInfo.transEnd);
            // A non-null authParams is wrapped in a new JSONObject; a null one leaves the key out.
            jsonObject.put("authParams", sessionInfo.authParams != null ? new JSONObject(sessionInfo.authParams) : null);
            jsonObject.put("systemMessage", sessionInfo.systemMessage);
            jsonObject.put("userMessage", sessionInfo.userMessage);
            jsonObject.put("appName", sessionInfo.appName);
            jsonObject.put("microServiceEnv", sessionInfo.microServiceEnv);
            jsonObject.put("flowComponent", sessionInfo.flowComponent);
            jsonObject.put("keepMeLoggedIn", sessionInfo.keepMeLoggedIn);
            jsonObject.put("isDeviceBioCapable", sessionInfo.isDeviceBioCapable);
            jsonObject.put("isDeviceBioEnrolled", sessionInfo.isDeviceBioEnrolled);
            jsonObject.put("isDeviceBioRegistered", sessionInfo.isDeviceBioRegistered);
            jsonObject.put("biometryType", sessionInfo.biometryType);
            jsonObject.put("isPushNotificationsEnabled", sessionInfo.isPushNotificationEnabled);
            jsonObject.put("failureReason", sessionInfo.failureReason);

        } catch (JSONException jsonException) {
            // Any JSONException from the puts above ends the conversion and is rethrown as an SDK
            // exception.
            throw ExceptionFactory.getInstance().createSdkException(jsonException, jsonException.getMessage());
        }
        
        return jsonObject.toString();
    }

    public REMReport() {
    }
    
}
