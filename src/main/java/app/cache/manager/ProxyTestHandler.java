/*
 * HeartbeatService subclass whose operations all report success at once. start, configure and
 * register call the callback with true on the caller's thread, and isEnabled always returns true.
 * getKey ignores the SharedPreferences argument and returns the proxy test URL from the global VPN
 * config. getStatus returns a fixed message.
 */
package app.cache.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.preferences.Callback;

import com.velledex.common.config.MoboConfigInstance;

public class ProxyTestHandler extends HeartbeatService {
    /**
     * The given URL goes only to the superclass. getKey below reads the URL from config and not
     * from this value.
     */
    public ProxyTestHandler(String proxyTestUrl) {
        super(proxyTestUrl);
    }

    @Override
    public void start(Context ctx, Callback<Boolean> callback) {
        callback.callback(true);
    }

    @Override
    public void configure(Context ctx, int timeout, Callback<Boolean> callback) {
        callback.callback(true);

    }

    @Override
    public void register(Context ctx, int requestId, String testUrl, Callback<Boolean> callback) {
        // Same result as the other callbacks; Boolean.valueOf(true) and autoboxing true give the
        // same Boolean.TRUE.
        callback.callback(Boolean.valueOf(true));

    }

    @Override
    public String getKey(SharedPreferences prefs) {
        // The result depends only on the global config held by MoboConfigInstance, so it changes
        // when that config changes, whatever prefs contains.
        return MoboConfigInstance.get().getGlobal().getVpn().getProxyTestUrl();
    }

    @Override
    public boolean isEnabled(Context ctx, int timeout) {
        return true;
    }

    @Override
    public String getStatus(Context ctx) {
        // This fixed message is returned even though every other method reports success.
        return "PROXY did not respond, disabling proxy...";
    }
}
