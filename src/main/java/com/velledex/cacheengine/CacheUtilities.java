package com.velledex.cacheengine;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.paths.MoboPaths;

import org.slf4j.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.account.ServiceDescriptor;
import app.agent.TelephonyDeviceInfo;
import app.agent.ReportFileProvider;
import app.cache.manager.PrivacyToggle;
import app.di.AppModule;
import app.di.MelvinorSettings;
import app.permissions.PermissionChecker;
import app.preferences.PreferenceService;
import app.preferences.TrackingSink;
import app.proxy.ApnProxyHelper;
import app.proxy.ProxyHelper;

/**
 * The app's start (initApplication) and the static helpers the services and screens share:
 * folders, bundled YAML config, receivers and permission prompts.
 */
public final class CacheUtilities {

    /** Name of the shared-preferences file; null means the app's default preferences. */
    public static String MELVINOR_SHAREDPREFS_FILENAME = null;

    /** The partner yml under BIN_DIR. */
    public static String g_yamlPath;

    /** The flavour's screens; its Application sets them in onAppInitialized. */
    public static Class<?> permissionRequestActivityClass;

    public static Class<?> domainBlacklistDialogActivityClass;

    private static AppModule appModule;

    private static Application application;

    private CacheUtilities() {
    }

    /**
     * Sets the app going once: preferences, folders, the config parser and the bundled yml files.
     * Later calls for the same Application (a content provider or ProxyManager may come first) return the same module.
     */
    public static synchronized AppModule initApplication(Application application) {
        if (appModule != null && CacheUtilities.application == application)
            return appModule;
        SharedPreferences prefs = MELVINOR_SHAREDPREFS_FILENAME == null
                ? PreferenceManager.getDefaultSharedPreferences(application)
                : application.getSharedPreferences(MELVINOR_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE);
        setMoboPaths(application, false);
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        String embedded = prefs.getString(MelvinorPreference.EMBEDDED_YML_FILENAME.getKey(), MoboConfigInstance.getName());
        g_yamlPath = MoboPaths.BIN_DIR + MoboConfigInstance.getName();
        moveAssetToDirectory(application.getResources(), "mobo_config_base.yml", MoboPaths.BIN_DIR + "mobo_config_base.yml", true);
        moveAssetToDirectory(application.getResources(), embedded, g_yamlPath, false);
        CacheUtilities.application = application;
        appModule = new AppModule(application, prefs);
        return appModule;
    }

    public static void installSecondaryDexes(Context context) {
        // All classes ship in one dex here.
    }

    /**
     * Points MoboPaths at the app's own folders (or external storage when asked), with USER_DIR/logs for
     * the trace dumps and stats; DATABASE_DIR is the app's databases folder, where its SQLite files are.
     */
    public static void setMoboPaths(Context context, boolean sdcard) {
        File base = sdcard && context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        MoboPaths.SHARED_PREFS_DIR.setValue(new File(context.getApplicationInfo().dataDir, "shared_prefs") + File.separator);
        MoboPaths.USER_DIR.setValue(dir(base, "user"));
        dir(new File(base, "user"), "logs");
        MoboPaths.CACHE_DIR.setValue(dir(sdcard ? base : context.getCacheDir(), "cache"));
        MoboPaths.DATABASE_DIR.setValue(context.getDatabasePath("mobo.db").getParent());
        MoboPaths.BIN_DIR.setValue(dir(base, "bin"));
    }

    private static String dir(File parent, String name) {
        File d = new File(parent, name);
        d.mkdirs();
        return d.getAbsolutePath() + File.separator;
    }

    /** Copies a bundled asset to dest; an existing file stays unless overwrite is set. */
    public static void moveAssetToDirectory(Resources resources, String asset, String dest, boolean overwrite) {
        if (asset == null || dest == null)
            return;
        File target = new File(dest);
        if (target.exists() && !overwrite)
            return;
        target.getParentFile().mkdirs();
        try (InputStream in = resources.getAssets().open(asset); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
        } catch (IOException e) {
            // No such asset: the config code reports the missing file.
        }
    }

    // --- receivers ---

    public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (receiver == null)
            return;
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // was not registered
        }
    }

    public static boolean registerForConnectivityAction(Context context, BroadcastReceiver receiver) {
        if (receiver == null)
            return false;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return true;
    }

    public static void registerForServiceManagerActions(MelvinorSettings settings, Context context, BroadcastReceiver receiver, Logger logger, String message) {
        if (receiver == null)
            return;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
        filter.addAction("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION");
        context.registerReceiver(receiver, filter);
        logger.warn(message);
    }

    /** Logs the device's doze (idle) mode changes. */
    public static BroadcastReceiver makePowerManagerReceiver(final Logger logger) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                logger.warn("Device idle mode changed: idle={}", pm != null && pm.isDeviceIdleMode());
            }
        };
    }

    // --- permissions ---

    /** The runtime permissions the enabled features need and the app lacks. */
    public static List<String> getNeededPermissions(TelephonyDeviceInfo telephony, TrackingSink location, MelvinorSettings settings, ReportFileProvider reports) {
        List<String> needed = new ArrayList<>();
        if (settings.isWifiPrivacyEnabled())
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needed.add(Manifest.permission.READ_PHONE_STATE);
        List<String> missing = new ArrayList<>();
        PermissionChecker checker = new PermissionChecker(application);
        for (String p : needed)
            if (!checker.isPermissionGranted(p))
                missing.add(p);
        return missing;
    }

    public static boolean promptPermissions(Context context, List<String> permissions, PreferenceService prefs) {
        return promptPermissions(context, permissions, prefs, false);
    }

    /**
     * Opens the permission request screen for the permissions not granted yet (and, unless
     * reprompt, never asked before); answers whether it was opened.
     */
    public static boolean promptPermissions(Context context, List<String> permissions, PreferenceService prefs, boolean reprompt) {
        List<String> ask = new ArrayList<>();
        for (String p : permissions)
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED
                    && (reprompt || prefs == null || hasNeverPromptedPermission(p, prefs)))
                ask.add(p);
        if (ask.isEmpty())
            return false;
        Intent intent = new Intent(context, getPermissionRequestActivityClass())
                .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("permission", ask.toArray(new String[0]));
        context.startActivity(intent);
        return true;
    }

    public static boolean hasNeverPromptedPermission(String permission, PreferenceService prefs) {
        if (Manifest.permission.READ_PHONE_STATE.equals(permission))
            return !prefs.getBoolean(MelvinorPreference.READ_PHONE_STATE_PROMPTED);
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
            return !prefs.getBoolean(MelvinorPreference.ACCESS_FINE_LOCATION_PROMPTED);
        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
            return !prefs.getBoolean(MelvinorPreference.ACCESS_COARSE_LOCATION_PROMPTED);
        return true;
    }

    public static boolean checkWifiBoostScanPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasSystemPermissions(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    public static Class<?> getPermissionRequestActivityClass() {
        return permissionRequestActivityClass;
    }

    public static Class getDomainBlacklistDialogActivityClass() {
        return domainBlacklistDialogActivityClass;
    }

    // --- state changes ---

    /** The system stopped the service: the platform limits background work, so privacy goes off. */
    public static void handleBackgroundExecutionLimits(PrivacyToggle toggle, Context context, ServiceDescriptor descriptor) {
        if (toggle.isEnabled())
            toggle.setEnabled(false);
    }

    /** Shows the data-whitelist update screen when the whitelist config changed since last seen. */
    public static void handleDataWhitelistConfigChange(MoboConfig config, PreferenceService prefs, Context context, Class<?> dialogActivity, Logger logger) {
        int hash = config.getGlobal().getDataWhitelistConfigHashCode();
        boolean stored = prefs.hasPreference(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH);
        int seen = prefs.getInt(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH);
        if (stored && hash == seen)
            return;
        prefs.putInt(MelvinorPreference.DATA_WHITELIST_CONFIG_HASH, hash);
        logger.warn("Data whitelist config changed: {} -> {}", seen, hash);
        if (dialogActivity != null && stored)
            context.startActivity(new Intent(context, dialogActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void setWifiPrivacyInterstitialPageIcon(Context context, boolean enabled) {
        moveAssetToDirectory(context.getResources(), "wifi_privacy_icon.png", MoboPaths.USER_DIR + "wifi_privacy_icon.png", enabled);
    }

    public static void reportFailure(String guid, Activity activity) {
        android.widget.Toast.makeText(activity, "Problem report failed: " + guid, android.widget.Toast.LENGTH_LONG).show();
    }

    // --- information ---

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getPhoneStatus(Context context, ApnProxyHelper apnProxy, ProxyHelper wifiProxy) {
        StringBuilder sb = new StringBuilder();
        sb.append("network=").append(getNetworkName(context));
        sb.append(" apnProxy=").append(apnProxy.getProxyStatus(context));
        sb.append(" wifiProxy=").append(wifiProxy);
        return sb.toString();
    }

    /** No override number is configured in this build: the device's own number is used. */
    public static String getOverridePhoneNumber() {
        return null;
    }

    public static String getNetworkName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    public static String getLogFileName(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static long getInstallationDate(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
    }
}
