/*
 * Reads the device's current mobile network type and cell signal strength from TelephonyManager
 * and packs them into a NetworkInfo. getNetworkInformation runs the two private readers and writes
 * their results into the single NetworkInfo created with this object. Every call therefore mutates
 * and returns that same instance, and references returned earlier see the new values. Both readers
 * fall back to 0 when data is not available.
 */
package com.valsaro.pr.analyticssdk.sdk.event.lifecycleevents.networkinfoevent;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.List;

/*
  Module: AnalyticsSDK
  Component: NetworkInformation
 */
public class NetworkInformation {

    private NetworkInfo networkInfo;

    public NetworkInformation() {
        networkInfo = new NetworkInfo();
    }

    @SuppressWarnings({"MissingPermission"})
    private static int getCellSignalStrength(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getAllCellInfo requires location permission, so coarse location is checked first; when
        // it is not granted the method returns 0 without querying any cells.
        int permissionValue = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int cellSignalStrength = 0;
        boolean permissionBool = false;
        if (permissionValue == PackageManager.PERMISSION_GRANTED) {
            permissionBool = true;
        }

        if (permissionBool) {
            List<CellInfo> listInfoArr = telephonyManager.getAllCellInfo();
            if (listInfoArr != null && listInfoArr.size() > 0) {
                // Takes the dBm of the first WCDMA, GSM or LTE entry in list order and stops.
                // Other cell kinds are skipped, and if none matches, or the list is null or empty,
                // the result stays 0.
                for (int i = 0; i < listInfoArr.size(); i++) {
                    CellInfo cellInfo = listInfoArr.get(i);
                    if (cellInfo instanceof CellInfoWcdma) {
                        cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                        break;
                    } else if (cellInfo instanceof CellInfoGsm) {
                        cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                        break;
                    } else if (cellInfo instanceof CellInfoLte) {
                        cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                        break;
                    }
                }
            }
            return cellSignalStrength;
        } else {
            return 0;
        }
    }

    private int getNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = 0;

        if (null != telephonyManager) {
            networkType = telephonyManager.getNetworkType();
        }
        // Translates the platform constant into this SDK's own numeric code; for example,
        // NETWORK_TYPE_LTE becomes 13 and NETWORK_TYPE_GPRS becomes 1. A missing TelephonyManager
        // leaves networkType at 0, which falls to the default of 0 like any unlisted type.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return 1;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 3;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 4;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return 5;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return 6;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 7;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return 8;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 9;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return 10;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 11;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return 7;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 13;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 14;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 15;
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 16;
            default:
                return 0;
        }
    }

    public NetworkInfo getNetworkInformation(Context context) {
        networkInfo.setNetworkType(getNetworkType(context));
        // Strength is stored as a decimal string, e.g. -95 dBm becomes "-95"; "0" also covers the
        // unavailable and unpermitted cases.
        networkInfo.setNetworkStrength(Integer.toString(getCellSignalStrength(context)));
        return networkInfo;
    }
}
