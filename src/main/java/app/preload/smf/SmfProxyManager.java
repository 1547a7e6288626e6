/*
 * WifiProxyManager variant that moves start, configure, register and enableWifiProxy off the main
 * thread onto one worker thread. Calls made on the main looper run later, in submission order, on
 * the single-thread executor; calls from any other thread run inline on the caller. onIntent
 * stores three proxy values received by intent after encoding each with a key from GlobalConfig.
 * The proxy helper it creates is an SmfProxyMethod that shares the same agent name and config.
 */
package app.preload.smf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.melvinor.welviza.preload.smf.SmfProxyMethod;
import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.manager.WifiProxyManager;
import app.preferences.Base64Helper;
import app.preferences.Callback;
import app.proxy.ProxyHelperBase;
import app.util.ChartRenderer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public class SmfProxyManager extends WifiProxyManager {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SmfProxyManager.class.getSimpleName());

    /**
     * A single thread, so calls queued from the main thread run one at a time in the order they
     * were given.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final GlobalConfig config;

    public SmfProxyManager(final String prefsName, final GlobalConfig config) {
        super(prefsName);
        this.config = config;
    }

    /**
     * Both strings are turned into bytes with the platform default charset, combined by
     * ChartRenderer.combine, and Base64-encoded. The result is the form that onIntent stores.
     */
    public static String buildProxyKey(String value, String key) {
        return Base64Helper.encode(ChartRenderer.combine(value.getBytes(), key.getBytes()));
    }

    @Override
    public void start(final Context context, final Callback<Boolean> callback) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                SmfProxyManager.super.start(context, callback);
            }
        });
    }

    @Override
    public void configure(final Context context, final int type, final Callback<Boolean> callback) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                SmfProxyManager.super.configure(context, type, callback);
            }
        });
    }

    @Override
    public void register(final Context context, final int type, final String guid, final Callback<Boolean> callback) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                SmfProxyManager.super.register(context, type, guid, callback);
            }
        });
    }

    @Override
    public void onIntent(final Context context, final Intent intent) {
        if (null != intent) {
            // Opens the preferences file named by agentName; mode 0 is Context.MODE_PRIVATE.
            final SharedPreferences proxyState = context.getSharedPreferences(agentName, 0);
            final SharedPreferences.Editor editor = proxyState.edit();
            final String pb1 = intent.getStringExtra("pb1");
            final String pb2 = intent.getStringExtra("pb2");
            final String pb3 = intent.getStringExtra("pb3");
            if (logger.isDebugEnabled()) {
                logger.debug("onProxyEnableCommand: pb1={}, pb2={}, pb3={}", pb1 != null, pb2 != null, pb3 != null);
            }
            // All three extras must be present. If any one is missing nothing is written, so the
            // previously stored values remain.
            if (null != pb1 && null != pb2 && null != pb3) {
                editor.putString("pb1", buildProxyKey(pb1, config.getPbk()));
                editor.putString("pb2", buildProxyKey(pb2, config.getPbk()));
                editor.putString("pb3", buildProxyKey(pb3, config.getPbk()));
                editor.commit();
            }
        }
    }

    @Override
    public void enableWifiProxy(final Context context, final int startType, final String ssid, final boolean failover, final Callback<Boolean> callback) {
        runOnWorker(new Runnable() {
            @Override
            public void run() {
                SmfProxyManager.super.enableWifiProxy(context, startType, ssid, failover, callback);
            }
        });
    }

    @Override
    public ProxyHelperBase createProxyHelper() {
        return new SmfProxyMethod(agentName, config);
    }

    public final void runOnWorker(final Runnable runnable){
        // On the main thread the work is queued and this method returns before it runs, so
        // callbacks arrive later. On any other thread it runs synchronously before returning.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            executor.execute(runnable);
        }
        else {
            runnable.run();
        }
    }
}
