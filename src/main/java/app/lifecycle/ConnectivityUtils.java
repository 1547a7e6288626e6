/*
 * Static helpers over Android's connectivity, Wi-Fi, telephony and subscription services: they
 * report which network is active, connected, roaming or metered, what it is called, how strong the
 * cellular signal is, and which interfaces and DNS servers it uses. Most methods first call
 * ensureConnectivityManager, which caches one ConnectivityManager in a static field that later
 * code reads directly. Network lookups walk getAllNetworks, keep only networks with the INTERNET
 * capability, and match them to ConnectionType through toNetworkType and toConnectionType, which
 * know only mobile and Wi-Fi (ROAMING counts as mobile). Many branches switch on
 * Build.VERSION.SDK_INT, using NetworkCapabilities on newer releases and legacy NetworkInfo or
 * reflection on older ones. Lookup failures surface as NotFoundException, which callers mostly
 * turn into false, NONE or a log line.
 */
package app.lifecycle;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.WifiSecurityType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;

import app.preferences.Callback;
import app.preferences.Assertions;
import app.di.WifiUtils;
import app.cache.manager.PermissionListener;
import app.channelserver.SocketManager;
import app.cache.config.ConnectionDetailsManager;
import app.http.headers.SocketConnector;
import app.core.resources.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Every member is static and there are no instances; the only mutable state is the two static
 * fields below, shared by all callers on all threads.
 */
@SuppressWarnings({"MagicNumber", "MethodLength", "ClassDataAbstractionCoupling", "FinalClass", "unused", "JavaDoc", "ClassFanOutComplexity", "NullAway", "TypeName"})

public class ConnectivityUtils
{
    // log and logger are the same Logger instance under two names, so either can be used.
    public static final Logger      log               = MoboLogger.INSTANCE.getLogger(ConnectivityUtils.class.getSimpleName());
    public static final Logger      logger            = log;
    // Lazily built cache indexed by ConnectionType.ordinal(), filled once by isNetworkAvailable;
    // only the CELLULAR and WIFI slots are ever set, so the other slots stay null and read as
    // false.
    public static       Boolean[]   availableNetworks;
    // Set by ensureConnectivityManager on first use and then reused; methods that read it directly
    // depend on an earlier ensureConnectivityManager call in the same path.
    public static       ConnectivityManager connectivityManager;

    @SuppressLint("ObsoleteSdkInt")
    public static void logNetworkState(boolean isActive, String tag, Context context, Network network, NetworkInfo networkInfo, NetworkCapabilities capabilities)
    {
        // Without NetworkInfo there is no type name or state to print, so nothing is logged at
        // all.
        if(networkInfo == null)
            return;

        // Active networks are logged at debug level, and only when debug is on; every other case,
        // including an active network with debug off, goes to warn. Both branches call
        // getDnsServers, so each call queries the system for DNS servers.
        if(isActive && log.isDebugEnabled())
        {
            log.debug("{} {}/{}: state={} dns: {} networkInfo: {} caps: {}",
                      tag,
                      networkInfo.getTypeName(),
                      network,
                      networkInfo.getDetailedState(),
                      getDnsServers(context), networkInfo, capabilities);
        }
        else
        {
            log.warn("{} {}/{}: state={} dns: {} networkInfo: {} caps: {}",
                     tag,
                     networkInfo.getTypeName(),
                     network,
                     networkInfo.getDetailedState(),
                     getDnsServers(context), networkInfo, capabilities);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public static void logNetworkInfo(boolean isActive, String tag, Context context, NetworkInfo networkInfo)
    {
        try
        {
            // A null info is routed through the outer catch so it reaches logNetworkState, which
            // then returns without logging.
            if(networkInfo == null)
                throw new NotFoundException();

            // Resolves the Network matching this info's legacy type; a type other than mobile or
            // Wi-Fi, or no matching internet-capable network, throws NotFoundException, and the
            // outer catch logs the given info with no Network or capabilities.
            Network network = getNetwork(context, toConnectionType(networkInfo.getType()));
            try
            {
                ensureConnectivityManager(context);

                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // With no Network the active network's info is logged instead; otherwise fresh
                // info is read for that Network, so the logged state may differ from the info the
                // caller passed in.
                NetworkInfo         current      = network == null ? connectivityManager.getActiveNetworkInfo() : connectivityManager.getNetworkInfo(network);

                logNetworkState(isActive, tag, context, network, current, capabilities);
            }
            catch(NotFoundException nfe)
            {
                nfe.printStackTrace();
            }
        }
        catch(NotFoundException e)
        {
            logNetworkState(isActive, tag, context, null, networkInfo, null);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public static void logNetworkProperties(Context context, String text)
    {
        // Runs only when the diagnostics config enables network-property logging or
        // Assertions.DEBUG is set; otherwise the call does nothing.
        if(!MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogNetworkProperties() && !Assertions.DEBUG)
            return;

        try
        {
            ensureConnectivityManager(context);

            // Logs the active network's type, its data-saver status (below Android N a fixed
            // constant is printed in its place) and whether background data is allowed, then the
            // caller's text, then the LinkProperties of each known network.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if(info != null)
                log.warn("Network: active={} restrictbg={}/{} details={}",
                         info.getTypeName(),
                         Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? connectivityManager.getRestrictBackgroundStatus() : 0x2D,
                         connectivityManager.getBackgroundDataSetting() ? "allowed" : "blocked", info);

            log.warn(text);

            Network[] networks = connectivityManager.getAllNetworks();
            for(Network network : networks)
            {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                log.warn("Network: {}: {}", network, linkProperties);
            }
        }
        catch(NotFoundException e)
        {
            log.warn("Error getting conn mgr: " + e.getMessage());
        }
    }

    @Nullable
    public static String stripQuotes(@Nullable String name)
    {
        // Removes every double quote, not only surrounding ones; for example "\"Home\"" becomes
        // "Home" and null stays null.
        return name != null ? name.replace("\"", "") : null;
    }

    public static void unregisterCallback(Context context, ConnectivityManager.NetworkCallback callback)
    {
        try
        {
            ensureConnectivityManager(context);

            // A null callback is skipped so callers can pass a callback that was never created.
            if(callback != null)
                connectivityManager.unregisterNetworkCallback(callback);
        }
        catch(IllegalArgumentException e)
        {
            // Just note it, if it wasn't registered before unregister will fail
            log.trace("was callback previously registered? ", e);
        }
        catch(NotFoundException e)
        {
            log.warn("Error getting conn mgr: " + e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    public static boolean requestNetwork(Context context, int type, ConnectivityManager.NetworkCallback callback, boolean unregister)
    {
        try
        {
            ensureConnectivityManager(context);

            // With unregister set, the callback is removed first so the same object can be passed
            // to requestNetwork again; if it was never registered, the IllegalArgumentException is
            // caught below, no request is made and the method returns false.
            if(unregister)
                connectivityManager.unregisterNetworkCallback(callback);

            // Asks for a network with internet access on the given transport, where type is a
            // NetworkCapabilities TRANSPORT_ constant; the result arrives later through callback,
            // and true means only that the request was filed.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(type);
            connectivityManager.requestNetwork(builder.build(), callback);
            return true;
        }
        catch(IllegalArgumentException e)
        {
            log.error("Error requesting network: {}", e.getMessage());
        }
        catch(NotFoundException e)
        {
            log.warn("Error getting conn mgr: " + e.getMessage());
        }
        return false;
    }

    @SuppressWarnings("BooleanExpressionComplexity")
    @SuppressLint("NewApi")
    public static void checkCellBlocked(Context context, final Callback<Boolean> callback, final @Nullable SocketManager socketManager)
    {
        // Without a result handler there is nobody to report to, so the check is skipped.
        if(callback == null)
        {
            log.error("isCellBlocked: called without test result handler");
            return;
        }

        try
        {
            ensureConnectivityManager(context);

            // Cellular is treated as possibly blocked when data saver is enabled (Android N and
            // up) or the background data setting is off; either condition alone is enough.
            boolean restricted =
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                     connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) ||
                    !connectivityManager.getBackgroundDataSetting();

            if(restricted)
            {
                // A restricted device gets a real connection test against the address, port and
                // timeout from the global Wi-Fi bonding config, and the outcome is handed to
                // InetHelper.checkConnectivity together with callback.
                WifiBondingConfig bondingInfo = MoboConfigInstance.get().getGlobal().getWifiBonding();
                InetHelper.checkConnectivity(bondingInfo.getConnectionTestAddress(),
                                             bondingInfo.getConnectionTestPort(),
                                             bondingInfo.getConnectionTestTimeoutMS(),
                                             new SocketConnector.Resolver()
                                             {
                                                 @Override
                                                 public InetSocketAddress createAddress(Socket sock, String address, int port)
                                                         throws UnknownHostException
                                                 {
                                                     // Each test socket is passed to
                                                     // socketManager.protectSocket before its address is
                                                     // built; a failure there is logged and the test goes
                                                     // on with the unprotected socket. With no
                                                     // SocketManager the step is skipped.
                                                     if(socketManager != null)
                                                         try
                                                         {
                                                             socketManager.protectSocket(sock);
                                                         }
                                                         catch(Exception e)
                                                         {
                                                             log.error("Unable to protect socket", e);
                                                         }
                                                     return new InetSocketAddress(address, port);
                                                 }
                                             }, callback);
            }
            else
                callback.callback(false);
        }
        catch(NotFoundException e)
        {
            // When no ConnectivityManager is available the callback is never invoked.
            log.warn("Error getting conn mgr: " + e.getMessage());
        }
    }

    // With reset set and Wi-Fi currently on, Wi-Fi is switched off first; a failed switch-off is
    // only logged. The result is that of enabling Wi-Fi, and false when there is no WifiManager.
    public static boolean resetWifi(Context context, boolean reset)
    {
        final WifiManager wifi = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(wifi != null && wifi.isWifiEnabled() && reset)
            if(!wifi.setWifiEnabled(false))
                log.error("Unable to disable wifi, ignoring");

        return wifi != null && wifi.setWifiEnabled(true);
    }

    public static String joinWords(CharSequence carrierNameSV, CharSequence displayName)
    {
        // Joins two values with one space; a null value prints as the text "null", for example
        // ("Acme", null) gives "Acme null".
        return String.format("%s %s", carrierNameSV, displayName);
    }

    @SuppressLint("DefaultLocale")
    public static String formatMccMnc(int mcc, int mnc)
    {
        // Zero-pads MCC to three digits and MNC to two, so (1, 1) gives "00101" and (310, 26)
        // gives "31026"; wider values are printed in full.
        return String.format("%03d%02d", mcc, mnc);
    }

    // Maps the active network's legacy type to CELLULAR or WIFI, with roaming overriding both; any
    // other type, no active network or any exception ends in NONE.
    public static ConnectionType getConnectionType(Context context)
    {
        try
        {
            ensureConnectivityManager(context);

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if(info != null)
            {
                ConnectionType connType = toConnectionType(info.getType());
                // A disconnected active network is still reported by type; the warning is the only
                // sign of it.
                if(!info.isConnected())
                    log.warn("Active network {} not connected", connType);

                return info.isRoaming() ? ConnectionType.ROAMING : connType;
            }
        }
        catch(Exception e)
        {
            // nop
        }

        log.warn("No active network");
        return ConnectionType.NONE;
    }

    @SuppressLint({"MissingPermission", "ObsoleteSdkInt"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static @Nullable SubscriptionInfo getActiveSubscriptionInfo(SubscriptionManager subscriptionManager)
    {
        // Without a SubscriptionManager there is nothing to query.
        if(subscriptionManager == null)
        {
            return null;
        }
        // On Android N and up the default data subscription id comes from the public static API;
        // if it is invalid, the reflective lookup below is tried as well.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            int dataSubscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
            if(dataSubscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
            {
                return subscriptionManager.getActiveSubscriptionInfo(dataSubscriptionId);
            }
        }
        try
        {
            // Before N, getDefaultDataSubId is looked up by reflection on the manager's runtime
            // class and invoked on it; every reflection failure is logged and ends in null.
            Class<?> adsInterfaceClass = Class.forName(subscriptionManager.getClass().getName());

            try
            {
                Method getDefaultDataSubIdMethod = adsInterfaceClass.getMethod("getDefaultDataSubId");
                try
                {
                    Integer defaultDataSubId = (Integer)getDefaultDataSubIdMethod.invoke(subscriptionManager);
                    return subscriptionManager.getActiveSubscriptionInfo(defaultDataSubId);
                }
                catch(IllegalAccessException e)
                {
                    log.error("AndroidTelephonyManager.getActiveSubscriptionInfo() IllegalAccessException", e);
                    return null;
                }
                catch(InvocationTargetException e)
                {
                    log.error("AndroidTelephonyManager.getActiveSubscriptionInfo() InvocationTargetException", e);
                    return null;
                }
            }
            catch(NoSuchMethodException e)
            {
                log.error("AndroidTelephonyManager.getActiveSubscriptionInfo() NoSuchMethodException", e);
            }
        }
        catch(ClassNotFoundException e)
        {
            log.error("AndroidTelephonyManager.getActiveSubscriptionInfo() ClassNotFoundException", e);
        }

        return null;
    }

    public static NetworkInterface getWifiNetworkInterface(Context context)
    throws SocketException, UnknownHostException, NotFoundException
    {
        // The IP comes from WifiInfo as an int whose lowest byte is the first octet, so the bytes
        // are unpacked low to high; for example 0x0100A8C0 becomes 192.168.0.1.
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo    info        = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        // No WifiManager and no connection info are both reported as Wi-Fi not connected.
        if(info == null)
            throw new NotFoundException("WiFi not connected");

        int        addr  = info.getIpAddress();
        final byte[] bytes = new byte[]{(byte)(addr & 0xff), (byte)(addr >> 8 & 0xff), (byte)(addr >> 16 & 0xff), (byte)(addr >> 24 & 0xff)};

        InetAddress inetAddr = InetAddress.getByAddress(bytes);
        // The interface is found by its address; NetworkInterface.getByInetAddress returns null
        // when no interface holds that address.
        return NetworkInterface.getByInetAddress(inetAddr);
    }

    public static int toNetworkType(ConnectionType connectionType) throws NotFoundException
    {
        // CELLULAR and ROAMING both map to TYPE_MOBILE; NONE and any other value throw, which
        // callers such as getNetwork and getNetworkInterfaces use to skip a network.
        switch(connectionType)
        {
            case CELLULAR:
            case ROAMING:
                return ConnectivityManager.TYPE_MOBILE;

            case WIFI:
                return ConnectivityManager.TYPE_WIFI;

            default:
                throw new NotFoundException("Invalid type: " + connectionType);
        }
    }

    @SuppressWarnings("deprecation")
    public static String getCarrierName(Context context, TelephonyManager teleMgr, @Nullable PermissionListener pl, boolean descriptive)
    {
        String carrierName = null;
        // Before Android 5.1 there is no SubscriptionManager, so the name comes from
        // TelephonyManager; descriptive mode joins the SIM operator name with the network operator
        // code.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if(teleMgr == null)
                teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(teleMgr != null)
            {
                carrierName = descriptive ?
                        joinWords(teleMgr.getSimOperatorName(), teleMgr
                                .getNetworkOperator()) :
                        teleMgr.getSimOperatorName();
            }
            log.debug("getCarrierName() Version<LOLLIPOP_MR1, carrierName={}", carrierName);
        }
        else
        {
            // From 5.1 on, the default data subscription is used first; without it, the list of
            // all active subscriptions decides the name.
            SubscriptionManager subMgr = SubscriptionManager.from(context);

            try
            {
                SubscriptionInfo       ref      = getActiveSubscriptionInfo(subMgr);
                List<SubscriptionInfo> infoList = subMgr.getActiveSubscriptionInfoList();

                if(ref != null)
                {
                    carrierName = descriptive ? joinWords(ref.getCarrierName(), ref.getDisplayName()) : ref.getDisplayName().toString();
                    log.debug("getCarrierName() Found active subscription info, carrierName={}", carrierName);
                }
                else if(infoList == null || infoList.size() < 1)
                    log.warn("getCarrierName() No valid subscription info");
                else if(infoList.size() != 1 && descriptive)
                {
                    log.debug("getCarrierName() Multiple SIMs detected! Cannot determine active carrier name!");
                    StringBuilder names = new StringBuilder();
                    for(SubscriptionInfo info : infoList)
                        names.append(joinWords(info.getCarrierName(), info.getDisplayName()));

                    carrierName = names.toString();
                }
                else
                {
                    // Reached with exactly one subscription, or with several when descriptive is
                    // false, in which case the first entry is used.
                    ref = infoList.get(0);
                    carrierName = descriptive ? joinWords(ref.getCarrierName(), ref.getDisplayName()) : ref.getDisplayName().toString();
                    log.warn("getCarrierName() Only 1 SIM, returning carrierName={}", carrierName);
                }
            }
            catch(SecurityException ignored)
            {
                // Reading subscriptions needs READ_PHONE_STATE; the listener, if any, is told
                // which permission is missing, and the fallback below still runs.
                if(pl != null)
                    pl.onPermissionNeeded(Manifest.permission.READ_PHONE_STATE);

                log.warn("getCarrierName() Unable to get subscription info: SecurityException");
            }
        }

        // Fallback for every path that found no name: SIM operator name, or the network operator
        // when that is null, and the localized "cellular" string when the chosen value is empty.
        if(carrierName == null)
        {
            log.warn("getCarrierName() Fallback to using telephony manager SIM/Network operator names");
            if(teleMgr == null)
                teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if(teleMgr != null)
            {
                carrierName = teleMgr.getSimOperatorName() == null ?
                              teleMgr.getNetworkOperator() : teleMgr.getSimOperatorName();
                if(carrierName.isEmpty())
                    carrierName = context.getString(R.string.cellular);
            }
        }
        return carrierName;
    }

    @SuppressLint("NewApi")
    public static int getSignalLevel(SignalStrength signal) throws NotFoundException
    {
        try
        {
            // From Android M the platform computes the level itself; the code below derives a
            // comparable 0 to 4 value on older releases.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return signal.getLevel();

            // Before M the level is derived from the raw GSM / CDMA / EVDO values
            if(signal.isGsm())
            {
                // GSM strength runs 0 to 31 and the value 99 is logged as unknown, after which the
                // method throws. For example 15 gives (int)(15 / 31 * 100) = 48, minus 1 is 47,
                // divided by 25 is level 1; 31 gives 99 / 25 = 3; 0 gives -1 / 25 = 0.
                if(signal.getGsmSignalStrength() != 99)
                    return ((int)(((float)signal.getGsmSignalStrength() / 31D) * 100) - 1) / 25;

                log.warn("Unknown/unsupported signal strength: {}", signal.toString());
            }
            else
            {
                int dbm        = signal.getCdmaDbm();
                int ecio       = signal.getCdmaEcio();
                int level      = 0;
                int levelCMDA  = 0;
                int levelEVDO  = 0;
                int snr        = signal.getEvdoSnr();

                // An EVDO SNR of -1 selects the CDMA rules: dBm and Ec/Io are each graded 0 to 4
                // and the lower grade wins, so dBm -90 (2) with Ec/Io -80 (4) gives level 2.
                if(snr == -1)
                {
                    if(dbm >= -75) levelCMDA = 4;
                    else if(dbm >= -85) levelCMDA = 3;
                    else if(dbm >= -95) levelCMDA = 2;
                    else if(dbm >= -100) levelCMDA = 1;

                    if(ecio >= -90) levelEVDO = 4;
                    else if(ecio >= -110) levelEVDO = 3;
                    else if(ecio >= -130) levelEVDO = 2;
                    else if(ecio >= -150) levelEVDO = 1;

                    level = levelCMDA < levelEVDO ? levelCMDA : levelEVDO;
                }
                else
                {
                    // Otherwise the EVDO SNR alone decides: 7 or more is 4, 5 to 6 is 3, 3 to 4 is
                    // 2, 1 to 2 is 1, and 0 stays 0.
                    if(snr >= 7) level = 4;
                    else if(snr == 5 || snr == 6) level = 3;
                    else if(snr == 3 || snr == 4) level = 2;
                    else if(snr == 1 || snr == 2) level = 1;
                }
                return level;
            }
        }
        catch(Exception e)
        {
            log.error("Error getting signal strength: " + e.getMessage());
        }

        // Reached after an exception or a GSM value of 99, so callers always get either a level or
        // NotFoundException.
        throw new NotFoundException("Unknown/unsupported signal strength");
    }

    @SuppressLint("MissingPermission")
    public static String getSecurityType(Context context, ConnectionType connType,
                                         WifiSecuritySubType[] secSubType,
                                         boolean readIE)
    {
        // Stays UNKNOWN unless the Wi-Fi branch reads a real subtype; the finally block copies
        // whatever value it holds at return time into secSubType[0].
        WifiSecuritySubType subType = WifiSecuritySubType.UNKNOWN;
        try
        {
            if(connType == ConnectionType.WIFI)
            {
                // Without Wi-Fi permissions every Wi-Fi network counts as not secured, and the
                // caller's subtype is left as UNKNOWN.
                if(!WifiUtils.hasWifiPermissions(context))
                {
                    log.debug("missing permissions treat all wifi as NON_SECURED");
                    return WifiSecurityType.NON_SECURED.toString();
                }

                subType = WifiUtils.getWifiSecurityType(context, connType, readIE);
                // The detailed subtype is reduced to a two-way result through isSecured.
                return (subType.isSecured() ? WifiSecurityType.SECURED : WifiSecurityType.NON_SECURED).toString();
            }

            // Non-Wi-Fi connections describe the cellular data link instead; dataState stays -1
            // and networkType stays unknown if they cannot be read.
            int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

            int dataState = -1;
            try
            {
                TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                dataState = telMgr.getDataState();
                // Before Android Q getNetworkType is used directly; from Q on getDataNetworkType
                // is used only when READ_PHONE_STATE is granted.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    networkType = telMgr.getNetworkType();
                else
                {
                    // Without READ_PHONE_STATE the subtype is taken from the active network instead
                    if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                        networkType = telMgr.getDataNetworkType();
                    else
                    {
                        try
                        {
                            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo         info    = connMgr.getActiveNetworkInfo();
                            if(info != null)
                                networkType = info.getSubtype();
                        }
                        catch(Exception e)
                        {
                            log.debug("Error getting cellular network info", e);
                        }
                    }
                }
            }
            catch(SecurityException ignored)
            {
                // A SecurityException is not expected because the permission was checked first;
                // the assertion reports it, and the defaults set above are passed on.
                Assertions.checkConditionWithMessage(false, "Shouldn't happen if above code is correct");
            }
            return app.account.match.AccountMatcher.dataConnectionText(dataState, networkType);
        }
        finally
        {
            /* Set the sub type for the caller */
            if(secSubType != null && secSubType.length > 0)
                secSubType[0] = subType;
        }
    }

    @SuppressLint("MissingPermission")
    public static String getWifiSsid(Context context)
    {
        // The SSID from WifiInfo has its quotes stripped; it is null when there is no WifiManager
        // or no connection info.
        final WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo    info        = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        String        ssid        = info != null ? stripQuotes(info.getSSID()) : null; // could be null

        // The platform reports the placeholder "<unknown ssid>" when the name is hidden, so two
        // other sources are tried and the result starts as an empty string.
        if("<unknown ssid>".equalsIgnoreCase(ssid))
        {
            ssid = "";
            try
            {
                ensureConnectivityManager(context);

                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // First source: the active network's extra info, used only when that network is
                // connected Wi-Fi.
                if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    if(activeNetwork.getExtraInfo() != null)
                        ssid = stripQuotes(activeNetwork.getExtraInfo());

                // Second source: the saved configuration whose networkId matches the current
                // connection, read only with Wi-Fi permissions; the first match returns at once.
                if((ssid == null || ssid.isEmpty()) && info != null && WifiUtils.hasWifiPermissions(context))
                {
                    final WifiManager     wm  = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    @SuppressWarnings("deprecation")
                    List<WifiConfiguration> wcs = wm != null ? wm.getConfiguredNetworks() : null;
                    if(wcs != null)
                        for(final WifiConfiguration wc : wcs)
                            if(wc.networkId == info.getNetworkId())
                                return stripQuotes(wc.SSID);

                }
            }
            catch(NotFoundException e)
            {
                // The same two sources are tried when ensureConnectivityManager fails, reading the
                // cached ConnectivityManager field directly.
                log.warn("Error getting conn mgr: " + e.getMessage());

                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    if(activeNetwork.getExtraInfo() != null)
                        ssid = stripQuotes(activeNetwork.getExtraInfo());

                if((ssid == null || ssid.isEmpty()) && info != null && WifiUtils.hasWifiPermissions(context))
                {
                    final WifiManager wm   = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    @SuppressWarnings("deprecation")
                    List<WifiConfiguration> wcs = wm.getConfiguredNetworks();
                    if(wcs != null)
                    {
                        for(final WifiConfiguration wc : wcs)
                            if(wc.networkId == info.getNetworkId())
                            {
                                return stripQuotes(wc.SSID);
                            }
                    }
                }
            }
        }
        // Returns the quote-free SSID, an empty string when the placeholder could not be resolved,
        // or null when there was no connection info.
        return ssid;
    }

    @SuppressLint("PrivateApi")
    @SuppressWarnings("deprecation")
    public static List<String> getDnsServers(Context context)
    {
        ConnectivityManager cm     = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        List<String> dns = null;
        // On Android M and up the DNS servers come from the active network's LinkProperties; an
        // empty list there is kept as is and does not trigger the fallback.
        if(cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Network       net       = cm.getActiveNetwork();
            LinkProperties netProps = cm.getLinkProperties(net);
            if(netProps != null)
            {
                dns = new ArrayList<>();
                for(InetAddress addr : netProps.getDnsServers())
                {
                    String sAddr = addr.getHostAddress();
                    log.debug("Adding dns: {}", sAddr);
                    dns.add(sAddr);
                }
            }
            else
                log.warn("No network props {}", net);
        }

        // Fallback when no LinkProperties were available: read system properties net.dns1 to
        // net.dns4 through reflection, skipping empty and repeated values; any failure leaves
        // whatever was collected, possibly an empty list.
        if(dns == null)
        {
            dns = new ArrayList<>();
            try
            {
                Method SystemProperties_get = Class.forName("android.os.SystemProperties")
                        .getMethod("get", String.class);
                String[] propArray = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
                for(String propName : propArray)
                {
                    String ip = (String)SystemProperties_get.invoke(null, propName);
                    if(ip != null && !"".equals(ip) && !dns.contains(ip))
                        dns.add(ip);
                }
            }
            catch(Exception e)
            {
                log.error("getDns() error " + e);
            }
        }

        return dns;
    }

    // Only the two legacy types map to ConnectionType; ROAMING is never produced here, and all
    // other types, for example ethernet, throw.
    public static ConnectionType toConnectionType(int type) throws NotFoundException
    {
        switch(type)
        {
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.CELLULAR;

            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;

            default:
                throw new NotFoundException("Invalid type: " + type);
        }
    }

    // Returns the first network whose legacy type matches connType and which has internet
    // capability; for a type toNetworkType rejects, every network is skipped and the
    // NotFoundException at the end is thrown.
    @SuppressWarnings("QuestionableName")
    @SuppressLint("ObsoleteSdkInt")
    public static Network getNetwork(Context context, ConnectionType connType)
    throws NotFoundException
    {
        ensureConnectivityManager(context);

        Network[] networks = connectivityManager.getAllNetworks();

        for(Network n : networks)
        {
            NetworkInfo netInfo = connectivityManager.getNetworkInfo(n);
            if(netInfo == null)
                continue;

            try
            {
                if(netInfo.getType() == toNetworkType(connType))
                {
                    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(n);
                    if(caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        return n;
                }
            }
            catch(NotFoundException e)
            {
                // nop
            }
        }
        throw new NotFoundException("Unable to get Network, type=" + connType +
                                    " SDK version=" + Build.VERSION.SDK_INT);
    }

    @SuppressLint("ObsoleteSdkInt")
    @SuppressWarnings("deprecation")
    public static NetworkInfo getNetworkInfo(Context context, int type)
    throws NotFoundException
    {
        ensureConnectivityManager(context);

        // From Android M the capability-based search is used; earlier releases ask for the legacy
        // type directly, which may return null instead of throwing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return findNetworkInfo(context, type, null);
        return connectivityManager.getNetworkInfo(type);
    }

    @SuppressLint("NewApi")
    public static NetworkInfo findNetworkInfo(Context context, int type,
                                              NetworkCapabilities[] caps)
    throws NotFoundException
    {
        ensureConnectivityManager(context);

        // Networks without internet capability, without NetworkInfo, or carried over a VPN are
        // skipped; a network matches by transport or by legacy type, and the first match is
        // returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Network[] networks = connectivityManager.getAllNetworks();

            for(Network n : networks)
            {
                try
                {
                    NetworkCapabilities c = connectivityManager.getNetworkCapabilities(n);
                    if(c == null ||
                       !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        continue;

                    NetworkInfo netInfo = connectivityManager.getNetworkInfo(n);
                    if(netInfo == null || c.hasTransport(NetworkCapabilities
                                                                 .TRANSPORT_VPN))
                        continue;

                    int transport;
                    switch(type)
                    {
                        case ConnectivityManager.TYPE_MOBILE:
                            transport = NetworkCapabilities.TRANSPORT_CELLULAR;
                            break;

                        case ConnectivityManager.TYPE_WIFI:
                            transport = NetworkCapabilities.TRANSPORT_WIFI;
                            break;

                        default:
                            // The type is checked only once a network passes the filters, so an
                            // unsupported type throws IllegalStateException only if such a network
                            // exists, and NotFoundException otherwise.
                            throw new IllegalStateException("Invalid type " + type);
                    }

                    if(c.hasTransport(transport) || netInfo.getType() == type)
                    {
                        // caps[0] is written only on a match, so a caller's array stays null when
                        // nothing is found.
                        if(caps != null)
                            caps[0] = c;

                        return netInfo;
                    }
                }
                catch(SecurityException e)
                {
                    // A network whose details cannot be read is skipped and the search continues.
                    log.warn("Unable to get capabilities for network, ignoring: {}, {}", n, e.getMessage());
                }
            }
        }
        else
        {
            NetworkInfo info = connectivityManager.getNetworkInfo(type);
            {
                if(info != null)
                    return info;
            }
        }

        throw new NotFoundException("Unable to find network: " + type);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint({"NewApi", "ObsoleteSdkInt"})
    public static List<NetworkInterface> getNetworkInterfaces(Context context,
                                                              @Nullable ConnectionType connType,
                                                              ConnectionDetailsManager connectionDetailsManager)
    throws SocketException
    {
        // Before Android 5.1 the Wi-Fi interface is returned alone when it can be found; otherwise
        // all system interfaces are returned, whatever connType says.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            NetworkInterface def = null;
            List<NetworkInterface> ifaces = new LinkedList<>();
            try
            {
                def = getWifiNetworkInterface(context);
                log.debug("WiFi NetworkInterface");
            }
            catch (Exception e)
            {
                log.debug("Error getting wifi interface", e);
            }
            if (def != null)
                ifaces.add(def);
            else
            {
                log.debug("Cellular NetworkInterfaces");

                try
                {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if (interfaces != null)
                        ifaces = Collections.list(interfaces);
                }
                catch (Exception e)
                {
                    log.warn("Error getting network interfaces", e);
                }
            }
            return ifaces;
        }

        // A null connType means the type currently recorded in connectionDetailsManager.
        if(connType == null)
            connType = connectionDetailsManager.currentType;

        List<NetworkInterface> ifaces = new LinkedList<>();

        try
        {
            ensureConnectivityManager(context);

            Network[] networks = connectivityManager.getAllNetworks();

            for(Network n : networks)
            {
                NetworkCapabilities c = connectivityManager.getNetworkCapabilities(n);
                if(c == null ||
                   !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                    continue;

                NetworkInfo netInfo = connectivityManager.getNetworkInfo(n);
                if(netInfo == null)
                    continue;

                try
                {
                    // Only connected networks of the requested legacy type are used; NONE and
                    // other types rejected by toNetworkType skip every network, giving an empty
                    // list.
                    if(netInfo.getType() != toNetworkType(connType) || !netInfo.isConnected())
                        continue;
                }
                catch(NotFoundException e)
                {
                    continue;
                }

                LinkProperties linkProperties = connectivityManager.getLinkProperties(n);
                if(linkProperties == null)
                    continue;

                // Each link address is mapped back to its interface, so an interface holding
                // several addresses appears once per address.
                for(LinkAddress ipAddr : linkProperties.getLinkAddresses())
                {
                    NetworkInterface netIntf = NetworkInterface.getByInetAddress(ipAddr.getAddress());
                    if(netIntf != null)
                        ifaces.add(netIntf);
                }
            }

            if(log.isDebugEnabled())
                log.debug("Network interfaces: {}", Arrays.toString(ifaces.toArray(new NetworkInterface[0])));
        }
        catch(NotFoundException e)
        {
            log.warn("Error getting conn mgr: " + e.getMessage());
        }

        // An empty list is returned when nothing matched or the ConnectivityManager was
        // unavailable.
        return ifaces;
    }

    public static String getNetworkName(Context context)
    {
        String networkName = getWifiSsid(context);
        // A missing or hidden SSID becomes the generic "Wi-Fi"; other names get " Wi-Fi" appended
        // unless they already end in "wifi" or "wi-fi" in any case, so "Home" gives "Home Wi-Fi"
        // and "CafeWiFi" stays as it is.
        if(networkName == null || networkName.equalsIgnoreCase("<unknown ssid>"))
            networkName = "Wi-Fi";
        else
        {
            String ssidTmp = networkName.toLowerCase();
            if(!ssidTmp.endsWith("wifi") &&
               !ssidTmp.endsWith("wi-fi"))
                networkName = joinWords(networkName,
                                        "Wi-Fi");

        }
        return networkName;
    }

    // Synchronized on the class so concurrent first calls store a single instance; the context is
    // used only while the field is still null, and a null service throws each time.
    public static synchronized void ensureConnectivityManager(Context context) throws NotFoundException
    {
        if(connectivityManager == null)
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager == null)
            throw new NotFoundException("Unable to get CONNECTIVITY_SERVICE");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context)
    {
        // A missing setting defaults to 0, so airplane mode reads as off.
        return Settings.Global.getInt(
                       context.getContentResolver(),
                       Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isNetworkAvailable(Context context, ConnectionType connType)
    {
        // The availability cache is built once and never refreshed; a type counts as available
        // when the platform knows a NetworkInfo for it, whether connected or not.
        if(availableNetworks == null)
        {
            synchronized(ConnectivityUtils.class)
            {
                try
                {
                    ensureConnectivityManager(context);
                    availableNetworks = new Boolean[ConnectionType.values().length];
                    availableNetworks[ConnectionType.CELLULAR.ordinal()] = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
                    availableNetworks[ConnectionType.WIFI.ordinal()] = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null;
                    log.warn("Available networks: {}", Arrays.toString(availableNetworks));
                }
                catch (NotFoundException e)
                {
                    log.warn("Error getting conn mgr: " + e.getMessage());
                }
            }
        }
        // Slots never set, such as ROAMING and NONE, are null and read as false.
        return (availableNetworks[connType.ordinal()] != null ? availableNetworks[connType.ordinal()] : false);
    }

    @SuppressLint({"ObsoleteSdkInt", "NewApi"})
    public static boolean isNetworkConnected(Context context, int type)
    {
        // A type other than mobile or Wi-Fi makes findNetworkInfo throw IllegalStateException,
        // which is not caught here.
        boolean connected;
        try
        {
            int sdkVersion = Build.VERSION.SDK_INT;
            NetworkCapabilities[] capsArray = new NetworkCapabilities[1];

            // capsArray receives the matched network's capabilities, so the foreground rule below
            // can be checked.
            NetworkInfo netInfo = findNetworkInfo(context, type, capsArray);
            // From P on, a network that is not in the foreground does not count as connected
            boolean allowed = capsArray[0] == null || sdkVersion < Build.VERSION_CODES.P || capsArray[0].hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
            log.info("{}: connected={} info={} caps={}", type, netInfo.isConnected(), netInfo, capsArray[0]);

            connected = netInfo.isConnected() && allowed;
        }
        catch(NotFoundException e)
        {
            // No matching network means not connected.
            connected = false;
        }

        return connected;
    }

    @SuppressLint("NewApi")
    public static boolean isNetworkUp(Context context, Network network)
    {
        NetworkInfo info;
        try
        {
            ensureConnectivityManager(context);

            info = connectivityManager.getNetworkInfo(network);
            // Uses the legacy connected flag of the given Network; a Network the manager no longer
            // knows gives null info and false.
            return info != null && info.isConnected();
        }
        catch(NotFoundException e)
        {
            log.warn("Error getting conn mgr: " + e.getMessage());
            return false;
        }
    }

    public static boolean isConnectionTypeConnected(Context context, ConnectionType type)
    {
        try
        {
            // ROAMING is checked as mobile; NONE fails in toNetworkType and is reported as not
            // connected.
            return isNetworkConnected(context, toNetworkType(type));
        }
        catch(NotFoundException e)
        {
            log.warn("isNetworkConnected: Unknown connection type " + type);
            return false;
        }
    }

    @SuppressLint("NewApi")
    public static boolean isRoaming(Context context, ConnectionType type)
    {
        // NONE is rejected by the assertion; whatever Assertions does when the check fails,
        // ROAMING is looked up as mobile.
        Assertions.checkCondition(type == ConnectionType.WIFI || type == ConnectionType.CELLULAR || type ==
                ConnectionType.ROAMING);

        try
        {
            NetworkCapabilities[] capsArray = new NetworkCapabilities[1];
            NetworkInfo netInfo = findNetworkInfo(context, type == ConnectionType.WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager
                    .TYPE_MOBILE, capsArray);

            // From P on, roaming is taken to mean the network lacks NOT_ROAMING; earlier versions
            // use the NetworkInfo roaming flag. findNetworkInfo fills capsArray[0] only when it
            // returns a match, and a failed match lands in the catch block.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && capsArray[0] != null)
                return !capsArray[0].hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            return netInfo.isRoaming();
        }
        catch(NotFoundException e)
        {
            // When no matching network exists, the method reports not roaming.
            return false;
        }
    }

    /**
     * Whether the underlying network of the given type is metered (lacks NOT_METERED); without such
     * a network, whether the active one is.
     */
    public static boolean isMetered(Context context, ConnectionType type)
    {
        try
        {
            // getNetwork calls ensureConnectivityManager, so the field is set whenever it returns;
            // missing capabilities count as metered.
            Network network = getNetwork(context, type);
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            return caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        catch(NotFoundException e)
        {
            // With no network of that type, the active network's metered status is used; if no
            // ConnectivityManager was ever obtained, the network counts as metered.
            return connectivityManager == null || connectivityManager.isActiveNetworkMetered();
        }
    }

    public static boolean isWifiConnected(Context context)
    {
        try
        {
            ensureConnectivityManager(context);

            // Checks the legacy Wi-Fi NetworkInfo only, with no internet-capability or foreground
            // test, unlike isNetworkConnected.
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info != null && info.isConnected();
        }
        catch(NotFoundException e)
        {
            log.warn("Error getting conn mgr: " + e.getMessage());
            return false;
        }
    }

    public static boolean isWifiEnabled(Context context)
    {
        // Reports only whether the Wi-Fi radio is switched on, not whether a network is joined.
        return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }
}
