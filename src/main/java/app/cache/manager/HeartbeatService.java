/*
 * Base class for heartbeat agents: subclasses supply the start, configure, register, status and
 * key steps. This class holds the agent name, the current interval, and screen-on and screen-off
 * intervals taken from global config.
 */
package app.cache.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.preferences.Callback;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class HeartbeatService {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(HeartbeatService.class.getSimpleName());
    public boolean enabled = true;
    public final String agentName;
    public long interval;

    /**
     * Static, so shared by every instance. Each constructor overwrites both intervals from global
     * config, so 2000 and 10000 only apply until the first instance is built.
     */
    public static long screenOnInterval = 2000;

    public static long screenOffInterval = 10000;

    public HeartbeatService(final String agentName) {

        this.agentName = agentName;
        this.interval = screenOnInterval;

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        screenOnInterval = globalConfig.getHeartbeatScreenOnInterval();
        screenOffInterval = globalConfig.getHeartbeatScreenOffInterval();
    }

    public int getPort(SharedPreferences settings) {
        // Returns the stored "port" value, or the global proxy port when none is stored.
        return settings.getInt("port", MoboConfigInstance.get().getGlobal().getProxyPort());
    }

    public abstract void start(Context context, Callback<Boolean> callback);

    public abstract void configure(Context context, int interval, Callback<Boolean> callback);

    public abstract boolean isEnabled(Context context, int interval);

    public abstract void register(Context context, int interval, String heartbeatUrl, Callback<Boolean> callback);

    public abstract String getStatus(Context context);

    public abstract String getKey(SharedPreferences settings);

    public void onIntent(Context context, Intent intent) {}
}
