package com.valsaro.pr.connectionsdk.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valsaro.datsdk.DatSdkAgent;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.pr.eventcollector.utils.CsdkLog;

import app.util.ChartRenderer;

/**
 * The connection SDK's link to the app: its context and the DAT SDK whose current DAT signs the
 * collector requests in.
 */
public class ConnectionSdk {

    private static Context context;
    private static DatSdkAgent datSdkAgent;

    public static void init(Context context, DatSdkAgent datSdkAgent) {
        ConnectionSdk.context = context.getApplicationContext();
        ConnectionSdk.datSdkAgent = datSdkAgent;
    }

    /** The current DAT, or "" when there is none. */
    public static String getDat() {
        try {
            return datSdkAgent == null ? "" : datSdkAgent.getCurrentDat();
        } catch (ASDKException e) {
            CsdkLog.e(e);
            return "";
        }
    }

    /** A DAT is at hand and not about to expire. */
    public static boolean hasValidDat() {
        String dat = getDat();
        try {
            return !dat.isEmpty() && !ChartRenderer.isTokenExpired(dat);
        } catch (ASDKException e) {
            CsdkLog.e(e);
            return false;
        }
    }

    public static String getApplicationVersionName() {
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
