/*
 * Contract for persistent agent preferences: enablement, server URL, retry counts, credentials,
 * pending report keys, device identity, last-sent and next-run times, and typed key/value access
 * with defaults.
 */
package app.agent;

import com.velledex.agent.messaging.model.ConnectionType;

import app.preferences.Callback;

import java.util.List;

public interface PreferenceStore {


    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);

    public abstract String getServerUrl();

    public abstract void setServerUrl(String url);

    public abstract int getRetryCount();

    /**
     * The count is stored under the given key, while getRetryCount takes no key.
     */
    public abstract void setRetryCount(String key, int count);

    public abstract String getLocale();

    public abstract void setConnectionType(ConnectionType remote);

    public void putCredentials(String login, String pass, boolean savePass);

    public abstract Callback<String> getPendingReports();

    public abstract boolean isPending(String key);

    public abstract void addPending(String key);

    public void removePending(String key);

    public abstract String getDeviceId();

    public long getLastSentTime();

    public void setLastSentTime(long time);

    public void clearAll();

    public void putIntValue(String key, int value);

    /**
     * The int lookup takes extra arguments that the implementation uses in choosing the value it
     * returns.
     */
    public int getIntValue(String key, boolean isMmcService, int mmcDefaultTimeout);


    public void putTimeout(String key, int value);

    public boolean getBooleanValue(String key, boolean enablePing);

    public boolean isSet(String preference);

    public boolean hasKey(String key);

    public List<String> getAllKeys();

    public long getNextRunTime();
}
