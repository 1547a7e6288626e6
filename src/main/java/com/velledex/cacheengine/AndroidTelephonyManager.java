/*
 * Supplies device and network details from the platform telephony services, with permission checks
 * around anything that needs READ_PHONE_STATE. getSignalLevels reduces the registered cells to one
 * SignalLevels value, either bars or ASU against a maximum. A static counter decides when an LTE
 * reading is taken by reflection instead. getNetworkTypes returns MCC/MNC strings, and
 * getCheckedDeviceId tries the telephony device ID, then system properties, and may request the
 * permission. Whether the constructor's optional SystemPropertiesReader exists decides which
 * device-ID fallback runs.
 */
package com.velledex.cacheengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.permissions.PermissionManagerFactoryInstance;
import com.velledex.cacheengine.permissions.RequestPermissionResultHandlerFactoryInstance;
import com.velledex.cacheengine.permissions.RequestPermissionResultHandlerRegistry;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.lifecycle.ConnectivityUtils;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;
import app.cache.manager.PermissionListener;
import app.permissions.PermissionChecker;
import app.permissions.PermissionHandler;
import app.sysprops.SystemPropertiesReader;
import app.agent.TelephonyDeviceInfo;
import app.telephony.PhoneTypes;
import app.util.ChartRenderer;
import app.util.text.TextBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

/**
 * TelephonyDeviceInfo backed by Android telephony, with permission checks around identifiers.
 */
public class AndroidTelephonyManager implements TelephonyDeviceInfo {
    public static final Logger logger=MoboLogger.INSTANCE.getLogger(AndroidTelephonyManager.class.getSimpleName());
    /**
     * Shared by every caller of getSignalLevels; counts LTE readings whose ASU is 97, and is reset
     * only when the reflected strength is something other than 97.
     */
    public static int unknownSignalCount=0;

    /**
     * Notified when a call fails for lack of READ_PHONE_STATE; may be null, which getNetworkTypes
     * checks before using it.
     */
    public final PermissionListener permissionHandler;
    public PreferenceService preferences;
    public final Context context;
    public final TelephonyManager telephonyManager;
    public final SystemPropertiesReader systemProperties;

    public AndroidTelephonyManager(Context context, TelephonyManager telephonyManager, PreferenceService preferences, PermissionListener permissionHandler) {
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.preferences = preferences;

        // Any failure building the reader leaves systemProperties null; getCheckedDeviceId then
        // skips the property fallback and may prompt for permission instead.
        SystemPropertiesReader props = null;
        try {
            props = new SystemPropertiesReader(context);
        }
        catch (Exception ex) {
            logger.trace(TextBuilders.newStringBuilder("No SystemProperties: ").append(ex.toString()).toString());
            props = null;
        }

        this.systemProperties = props;
        this.permissionHandler = permissionHandler;
    }

    /**
     * Only registered cells count; if several are registered, a warning is logged and the last
     * recognized one decides the result. A null cell list, or no registered cell of a known type,
     * ends in NotFoundException.
     */
    public static SignalLevels getSignalLevels(Context context) throws NotFoundException {
        SignalLevels result=null;
        // The manager is fetched from the given context, independent of any instance.
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getAllCellInfo needs location permission; a null list is reported as not found.
        final List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
        if (allCellInfo == null) {
            throw new NotFoundException("No known cell signal type");
        }
        for (CellInfo cellInfo : allCellInfo) {
            if (!cellInfo.isRegistered()) {
                continue;
            }
            // We should only have 1 connected source and should report if two or more found
            if (result!=null ) {
                logger.warn("Found multiple cell types");
            }
            if (cellInfo instanceof CellInfoLte) {
                // LTE (4G) attached.
                final CellSignalStrengthLte cellStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();

                // Because of short-circuit evaluation, the counter increments only when the ASU is
                // 97. Trace: the first three such readings fall to the else branch and report
                // bars, and the fourth reaches the reflection path. While the raw value stays 97
                // the counter keeps growing, so later readings of 97 go straight to reflection.
                if (cellStrength.getAsuLevel() == 97 && ++unknownSignalCount >= 4) {
                    // ASU 97 means unknown; after repeated unknown readings
                    // read the raw signal strength field by reflection instead.

                    int lteStrength = -1;
                    int ASU_MAX = 31;
                    try {
                        // A missing field or a non-Integer value leaves lteStrength at -1, so this
                        // cell sets no result.
                        Object value = ChartRenderer.getFieldValue(cellStrength, "mSignalStrength");
                        if (value instanceof Integer) lteStrength = (Integer) value;
                     }
                    catch (NotFoundException ex) {
                    }
                    if (lteStrength >= 0) {
                        result = new SignalLevels(lteStrength, Math.max(lteStrength,ASU_MAX), SignalLevels.TYPES.ASU);
                        if( lteStrength != 97 ) {
                            unknownSignalCount=0;
                        }
                    }
                }
                else {
                    // getLevel gives the bar count, reported out of 4.
                    result=new SignalLevels(cellStrength.getLevel(), 4, SignalLevels.TYPES.BARS);
                }
            } else if (cellInfo instanceof CellInfoCdma) {
                final CellSignalStrengthCdma strength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                // CDMA and GSM cells report their ASU level against a maximum of 97.
                result=new SignalLevels(strength.getAsuLevel(), 97, SignalLevels.TYPES.ASU);
            } else if (cellInfo instanceof CellInfoGsm) {
                final CellSignalStrengthGsm strength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                result=new SignalLevels(strength.getAsuLevel(), 97, SignalLevels.TYPES.ASU);
            } else {
                // Unrecognized types leave any earlier result in place.
                logger.warn(TextBuilders.newStringBuilder("Unknown cell type: ").append(cellInfo.getClass().getSimpleName()).toString());
            }
        }
        if( result != null ) {
            return result;
        }
        throw new NotFoundException("No known cell signal type");
    }

    @Override
    public List<String> getProviderNames() {
        // Double-brace initialization: an anonymous ArrayList subclass holding the one permission
        // name.
        return new ArrayList<String>() {{
            add(Manifest.permission.READ_PHONE_STATE);
        }};
    }

    @Override
    public boolean hasProvider(String providerNa) {
        // Returns true only when the config enables prompting, READ_PHONE_STATE is not granted (0
        // is PERMISSION_GRANTED), no agent GUID is stored for a non-empty argument, and the user
        // has not been prompted before. Example: prompting on, permission denied, empty argument
        // and never prompted gives true.
        logger.debug("needToWaitForPhoneStatePermission...");
        if (!MoboConfigInstance.get().getGlobal().isPromptReadPhoneState()) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == 0) {
            return false;
        }

        // No need to wait once an agent GUID has been stored
        if (!StringUtils.isEmpty(providerNa)) {
            if (!preferences.getString(MelvinorPreference.MMC_AGENT_GUID).isEmpty()) {
                return false;
            }
        }

        return !preferences.getBoolean(MelvinorPreference.USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM);
    }

    @Override
    public boolean isProviderEnabled(String esn) {
        // True for null or for the "NULL" sentinel, in any case, that getCheckedDeviceId returns
        // when it finds no ID.
        return esn==null || esn.equalsIgnoreCase("NULL");
    }

    @Override
    public String getDeviceId() {
        // Both flags are false, so this path never requests the permission.
        return getCheckedDeviceId(false, false);
    }

    @Override
    public String getOsVersion() {
        return ConnectivityUtils.getCarrierName(context, telephonyManager, permissionHandler, true);
    }

    @Override
    public String getModelName() {
        return System.getProperty("model_name");
    }

    @Override
    public String getImei() {
        return MoboConfig.getCurrentVersion();
    }

    @Override
    public String getDeviceIdentifier(boolean hashed) {
        //Use subscription id
        return getSubscriptionId();
    }

    @Override
    @SuppressLint("MissingPermission")
    public List<String> getNetworkTypes() {
        // Local copies let the pre-22 branch fetch a manager from the context without touching the
        // final field.
        Context context = this.context;
        TelephonyManager telephonyManager = this.telephonyManager;
        PermissionListener permissionHandler = this.permissionHandler;
        ArrayList<String> mccMncs = new ArrayList<>();
        // SubscriptionManager exists only from API 22, so older releases report the single network
        // operator string.
        if (Build.VERSION.SDK_INT < 22) {
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            if (telephonyManager != null) {
                mccMncs.add(telephonyManager.getNetworkOperator());
            }
        } else {
            // Calls in this try may throw SecurityException when the permission is missing; that
            // case is handled below.
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            try {
                // Order of preference: the active subscription, else the only SIM, else every SIM
                // when several are present, else an empty list.
                SubscriptionInfo activeInfo = ConnectivityUtils.getActiveSubscriptionInfo(subscriptionManager);
                List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (activeInfo != null) {
                    String mccMnc = ConnectivityUtils.formatMccMnc(activeInfo.getMcc(), activeInfo.getMnc());
                    ConnectivityUtils.logger.warn("AndroidTelephonyManager.getActiveMccMncs() Found active subscription info: " + mccMnc);
                    mccMncs.add(mccMnc);
                } else if (activeSubscriptionInfoList != null && activeSubscriptionInfoList.size() == 1) {
                    SubscriptionInfo onlyInfo = activeSubscriptionInfoList.get(0);
                    String mccMnc = ConnectivityUtils.formatMccMnc(onlyInfo.getMcc(), onlyInfo.getMnc());
                    ConnectivityUtils.logger.warn("AndroidTelephonyManager.getActiveMccMncs() Only 1 SIM, returning network operator "
                            + mccMnc);
                    mccMncs.add(mccMnc);
                } else if (activeSubscriptionInfoList != null && activeSubscriptionInfoList.size() > 1) {
                    ConnectivityUtils.logger.warn("AndroidTelephonyManager.getActiveMccMncs() Multiple SIMs detected! Cannot determine active MCC/MNC!");
                    for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                        mccMncs.add(ConnectivityUtils.formatMccMnc(subscriptionInfo.getMcc(), subscriptionInfo.getMnc()));
                    }
                } else {
                    ConnectivityUtils.logger.warn("AndroidTelephonyManager.getActiveMccMncs() No valid subscription info");
                }
            } catch (SecurityException ex) {
                if (permissionHandler != null) {
                    permissionHandler.onPermissionNeeded(Manifest.permission.READ_PHONE_STATE);
                }
                ConnectivityUtils.logger.warn(TextBuilders.newStringBuilder("AndroidTelephonyManager.getActiveMccMncs() Unable to get subscription info: ")
                        .append(ex.getMessage()).toString());
                mccMncs.clear();
            }
        }
        return mccMncs;
    }

    @Override
    public String getStatus(boolean detailed) {
        //TODO: Implement detailed or not detailed
        return getCheckedDeviceId(false, false);
    }

    @Override
    @SuppressLint("MissingPermission")
    public String getLocale() {
        try {
            // Returns null instead of throwing when the permission is missing.
            return telephonyManager.getGroupIdLevel1();
        } catch (SecurityException nPermission) {
            return null;
        }
    }

    @Override
    public boolean isRooted() {
        return true;
    }

    @Override
    public String getSubscriptionId() {
        return null;
    }

    public String getCheckedDeviceId(boolean checkMMC, boolean checkWiFi) {
        // Created up front because the anonymous map in the request branch captures it.
        final PermissionHandler resultHandler = RequestPermissionResultHandlerFactoryInstance.INSTANCE.getFactory().createHandler(this.context, this.preferences, "android.telephony.TelephonyManager.getDeviceId");


        logger.debug("checkedGetDeviceId: entered");
        final PermissionChecker checker = new PermissionChecker(this.context);
        String deviceId = null;

        // Labeled block: breaking out after a successful getDeviceId call skips both fallbacks,
        // even when that call returned null, which then yields "NULL".
        readDeviceId:
        {
            // The telephony ID is read only when READ_PHONE_STATE is granted; a SecurityException
            // is logged and falls through to the property fallback.
            if (checker.isPermissionGranted(Manifest.permission.READ_PHONE_STATE)) {
                logger.debug("checkedGetDeviceId: hasPermission");
                try {
                    deviceId = telephonyManager.getDeviceId();
                    break readDeviceId;
                } catch (SecurityException e) {
                    logger.error(TextBuilders.newStringBuilder("Error invoking getDeviceId").append(e.toString()).toString());
                }
            }

            if (this.systemProperties != null) {
                try {
                    // First system-property lookup; if it gives null or empty, a second lookup
                    // prefixed with a fixed string is tried. Errors are only logged, so deviceId
                    // may stay null.
                    deviceId = (String) this.systemProperties.getStringMethod.invoke(systemProperties.systemProperties, 289);
                } catch (Exception ex) {
                    logger.warn(TextBuilders.newStringBuilder("Unable to get device ID from system props: ").append(ex.getMessage()).toString());
                }

                if (deviceId == null || deviceId.isEmpty()) {
                    try {
                        deviceId = "yRdHpTuc" + (String) this.systemProperties.getStringMethod.invoke(systemProperties.systemProperties, 3);
                    } catch (Exception ex) {
                        logger.warn(TextBuilders.newStringBuilder("Unable to get ESN from system props ").append(ex.toString()).toString());
                    }
                }

            } else {
                logger.debug("checkedGetDeviceId: no SystemProps");
                // The request runs only when the caller passes checkWiFi true, the config enables
                // prompting, and the preference says the user has not been prompted; getDeviceId
                // and getStatus pass false.
                if (checkWiFi && MoboConfigInstance.get().getGlobal().isPromptReadPhoneState() && !this.preferences.getBoolean(MelvinorPreference.READ_PHONE_STATE_PROMPTED)) {
                    logger.debug("checkedGetDeviceId: requesting permission");
                    checker.requestPermissions(RequestPermissionResultHandlerRegistry.INSTANCE, new HashMap<String, PermissionHandler>() {
                        {
                            put(Manifest.permission.READ_PHONE_STATE, resultHandler);
                        }
                    });
                } else {
                    logger.debug("checkedGetDeviceId: not prompting for permission");
                }
            }
        }
        // Null and empty IDs both become "NULL"; otherwise the phone type name and the ID are
        // joined with a hyphen, e.g. name + "-" + "12345".
        return deviceId != null && !deviceId.isEmpty() ? PhoneTypes.toName(telephonyManager.getPhoneType()) + "-" + deviceId : "NULL";
    }

    @Override
    public String getProviderValue(String propName) {
        //No implementation:
        return null;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isMobile() {
        return false;
    }

    /**
     * Signal level out of a maximum level, with the unit of both
     */
    public static class SignalLevels {
        public enum TYPES {
            BARS,   // level indicates the number of bars out of max bars
            DBM,    // level indicates the DBM out of max DBM
            ASU,    // level indicates the ASU out of max ASU
            SNR,
        }

        /**
         * level is measured in the unit given by type, out of maxLevel.
         */
        public final int level;
        public final int maxLevel;
        public final TYPES type;

        public SignalLevels(int signalLevel, int maxSignalLevel, TYPES levelType) {
            this.level = signalLevel;
            this.maxLevel = maxSignalLevel;
            this.type = levelType;
        }

        @Override
        public String toString() {
            // BARS omits the unit: level 3 of 4 gives "3/4", while ASU 20 of 97 gives "20/97ASU",
            // with no space.
            return "" + level + "/" + maxLevel + ((type == TYPES.BARS) ? "" : type.toString());
        }
    }
}
