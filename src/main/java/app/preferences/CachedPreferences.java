package app.preferences;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.PreferenceValue;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;

import app.agent.ResponseListener;

/**
 * Caching layer over a {@code PreferenceStore}, holding the dynamic default values.
 */
public class CachedPreferences implements PreferenceStore {

    /**
     * Trace logging shows which source each read came from: fake value, store, cache or caller
     * default.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CachedPreferences.class.getName());

    public final PreferenceStore store;
    public final PreferenceResolver defaults;
    public final ResponseListener eventBus;

    // dynamic default values, keyed by preference key; stored values take precedence
    public final Map<String, Object> cache = new HashMap<>();

    /**
     * Wraps the given preference store and loads the dynamic defaults into the cache.
     *
     * @param store the underlying preference store
     * @param defaults the preference resolver to use if any key/pair doesn't exist in the preference store
     * @param eventBus event bus for firing events while reloading the cache
     */
    public CachedPreferences(final PreferenceStore store, final PreferenceResolver defaults,
            final ResponseListener eventBus) {
        // Fails fast, because reloadCache runs immediately and dereferences the resolver and the
        // event bus.
        Objects.requireNonNull(store, "SharedPreferences cannot be null.");
        Objects.requireNonNull(defaults, "PreferenceDefaults cannot be null.");
        Objects.requireNonNull(eventBus, "EventBus cannot be null.");

        this.store = store;
        this.defaults = defaults;
        this.eventBus = eventBus;
        // Fills the cache without posting events, since there are no earlier values to compare
        // with.
        reloadCache(false);
    }

//
// PrefernceStore delegates for unchached access
//

    @Override
    public boolean contains(final String key) {
        return hasKey(key, true);
    }

    @Override
    public boolean hasKey(final String key, final boolean overrides) {
        // A stored value always counts. A cache entry counts only when overrides is true.
        synchronized (this.cache) {
            return this.store.contains(key) || (overrides && cache.containsKey(key));
        }
    }

    @Override
    public boolean putBoolean(final String key, final boolean value) {
        return this.store.putBoolean(key, value);
    }

    @Override
    public boolean putInt(final String key, final int value) {
        return this.store.putInt(key, value);
    }

    @Override
    public boolean putLong(final String key, final long value) {
        return this.store.putLong(key, value);
    }

    @Override
    public boolean putString(final String key, final String value) {
        return this.store.putString(key, value);
    }

    @Override
    public boolean putStringSet(final String key, final Set<String> values) {
        return this.store.putStringSet(key, values);
    }

    @Override
    public boolean putAll(Map<String, PreferenceValue> preferences) {
        return this.store.putAll(preferences);
    }

    @Override
    public void remove(final String key) {
        this.store.remove(key);
    }



//
// Cached preference access
//

    /**
     * Reloads the cache from the dynamic preference defaults, and optionally posts
     * events for the keys whose values changed and for the reloaded config.
     *
     * @param shouldSendEvent Whether the method should post the change events
     */
    public void reloadCache(final boolean shouldSendEvent) {
        // Built outside the lock so that resolving defaults does not block readers.
        @SuppressWarnings("unchecked")
        final Map<String, Object> newCache = new HashMap<String, Object>();

        // for every dynamic preference
        for (final MelvinorPreference key : MelvinorPreference.values()) {
            // get default value, if exists, and if dynamic
            final PreferenceValue pv = defaults.resolve(key);
            // Only dynamic defaults are cached. Static defaults reach readers through the caller's
            // defValue.
            if (pv == null || !pv.dynamic) {
                continue;
            }

            // put the value in the cache
            Object value = null;
            final String prefKey = key.getKey();
            switch (pv.type) {
                case Boolean:
                    value = pv.booleanValue;
                    break;
                case Int:
                    value = pv.intValue;
                    break;
                case Long:
                    value = pv.longValue;
                    break;
                case Float:
                    value = pv.floatValue;
                    break;
                case String:
                    value = pv.stringValue;
                    break;
                case StringSet:
                    value = pv.stringSetValue;
                    break;
                default:
                    throw new IllegalStateException("Unrecognized preference type: " + pv.type);
            }

            // add the value to the cache
            newCache.put(prefKey, value);
        }

        final MoboConfig config = MoboConfigInstance.get();
        final GlobalConfig globalConfig = config.getGlobal();

        // Trigger new event only if caching requested
        List<String> changedPrefs = null;

        // exclusive cache lock
        synchronized (this.cache) {
            // if we want to notify of changed prefs
            if (shouldSendEvent) {
                // Must run before the cache is cleared, because it compares the new defaults with
                // the old cached values. It runs inside the lock for a consistent view.
                changedPrefs = collectChangedKeys();
            }

            // reload the cache
            cache.clear();
            cache.putAll(newCache);
        }

        // outside of locks, send events to handlers
        if (null != changedPrefs) {
            // Events are posted after the lock is released, so handlers that read preferences
            // cannot block on the cache.
            for (final String key : changedPrefs) {
                this.eventBus.onFailure(new ConfigEntry(this.store, key, this.defaults));
            }
        }

        // The config event is posted even when no keys changed, but only on an event-enabled
        // reload.
        if (shouldSendEvent) {
            eventBus.onFailure(new ConfigHolder(config));
        }
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        // Precedence: forced false for hidden or disabled features, then the stored value, then
        // the cached dynamic default, then defValue.
        logger.trace("getBoolean, key: {}", key);

        // check for fake values
        final GlobalConfig globalCfg = MoboConfigInstance.get().getGlobal();

        // WIFI_PRIVACY is false when hidden by config or when FEATURE_OVERRIDE_SECURE is false.
        // FEATURE_OVERRIDE_SECURE is treated as true when not set.
        if (MelvinorPreference.WIFI_PRIVACY.getKey().equals(key)
                && (globalCfg.isHideValroVo() || !getBoolean(MelvinorPreference.FEATURE_OVERRIDE_SECURE.getKey(), true))) {
            logger.trace("{} disabled because hidden or feature disabled", key);
            return false;

        }
        // WIFI_LOADBAL_ENABLED and DOUBLE_TAP are false when hidden by config or when FEATURE_OVERRIDE_BOND is false.
        // FEATURE_OVERRIDE_BOND is treated as true when not set.
        else if ((MelvinorPreference.WIFI_LOADBAL_ENABLED.getKey().equals(key) || MelvinorPreference.DOUBLE_TAP.getKey().equals(key))
                && (globalCfg.isHideWifiBoost() || !getBoolean(MelvinorPreference.FEATURE_OVERRIDE_BOND.getKey(), true))) {
            logger.trace("{} disabled because hidden or feature disabled", key);
            return false;

        }
        // BLACKLIST_ENABLED and DNS_USE_SAFE_DNS are false when hidden by config or when FEATURE_OVERRIDE_BLOCK is false.
        // FEATURE_OVERRIDE_BLOCK is treated as true when not set.
        else if ((MelvinorPreference.BLACKLIST_ENABLED.getKey().equals(key) || MelvinorPreference.DNS_USE_SAFE_DNS.getKey().equals(key))
                && (globalCfg.isHideSafeWeb() || !getBoolean(MelvinorPreference.FEATURE_OVERRIDE_BLOCK.getKey(), true))) {
            logger.trace("{} disabled because hidden or feature disabled", key);
            return false;

        } else if (this.store.contains(key)) {
            logger.trace("from preferences: {}={}", key, this.store.getBoolean(key, defValue));
            return this.store.getBoolean(key, defValue);
        }

        // exclusive cache lock
        synchronized (this.cache) {
            // Only keys with a dynamic Boolean default should be here, since a value of another
            // type fails the cast.
            if (this.cache.containsKey(key)) {
                logger.trace("from yml map: {}={}", key, this.store.getBoolean(key, defValue));
                return (Boolean)this.cache.get(key);
            }

            logger.trace("defValues: {}={}", key, defValue);
            return defValue;
        }
    }

    /**
     * Stored value first, then the cached dynamic default, then defValue.
     */
    @Override
    public float getFloat(final String key, final float defValue) {
        if (this.store.contains(key)) {
            return this.store.getFloat(key, defValue);
        }

        // exclusive cache lock
        synchronized (this.cache) {
            if (this.cache.containsKey(key)) {
                return (Float)this.cache.get(key);
            }

            return defValue;
        }
    }

    @Override
    public int getInt(final String key, final int defValue) {
        if (this.store.contains(key)) {
            return this.store.getInt(key, defValue);
        }

        // exclusive cache lock
        synchronized (this.cache) {
            if (this.cache.containsKey(key)) {
                return (Integer)this.cache.get(key);
            }

            return defValue;
        }
    }

    @Override
    public long getLong(final String key, final long defValue) {
        if (this.store.contains(key)) {
            return this.store.getLong(key, defValue);
        }

        // exclusive cache lock
        synchronized (this.cache) {
            if (this.cache.containsKey(key)) {
                return (Long)this.cache.get(key);
            }

            return defValue;
        }
    }

    @Override
    public String getString(final String key, final String defValue) {
        logger.trace("getString, key: {}", key);

        // check for fake values
        final GlobalConfig globalCfg = MoboConfigInstance.get().getGlobal();

        // A hidden data saver, or an optimize flag stored as false, forces "0", which makes every
        // optimization bit read as false.
        if ((MelvinorPreference.OPTIMIZATION_LEVEL.getKey().equals(key) ||
                MelvinorPreference.DATA_SAVINGS_LEVEL_UI.getKey().equals(key)) &&
                (globalCfg.isHideDataSaver() ||
                        !getBoolean(MelvinorPreference.FEATURE_OVERRIDE_OPTIMIZE.getKey(), true))) {
            logger.trace("{} disabled by hiding or feature override", key);
            return "0";

        } else if (this.store.contains(key)) {
            final String value = this.store.getString(key, defValue);
            logger.trace("from preferences: {}={}", key, value);
            return value;
        }

        // exclusive cache lock
        synchronized (this.cache) {
            if (this.cache.containsKey(key)) {
                logger.trace("from yml map: {}={}", key, this.cache.get(key));
                return (String) this.cache.get(key);
            }

            logger.trace("defValue: {}={}", key, defValue);
            return defValue;
        }
    }

    /**
     * The cached set itself is returned, so callers that modify it change the cached value.
     */
    @Override
    public Set<String> getStringSet(final String key, final Set<String> defValues) {
        if (this.store.contains(key)) {
            return this.store.getStringSet(key, defValues);
        }

        // exclusive cache lock
        synchronized (this.cache) {
            if (this.cache.containsKey(key)) {
                return (Set<String>)this.cache.get(key);
            }

            return defValues;
        }
    }

    /**
     * Scans the defaults for all dynamic keys, and checks if the value for each
     * key has changed from its cached value.
     * This is relatively expensive, use carefully.
     *
     * @return A in-order list of keys which have changed.
     */
    public final List<String> collectChangedKeys() {
        // scan all keys for dynamic keys
        List<String> changedKeys = new LinkedList<String>();

        for (final MelvinorPreference key : MelvinorPreference.values()) {
            // get default value, if exists, and if dynamic
            PreferenceValue pv = defaults.resolve(key);
            if (pv == null || !pv.dynamic) {
                continue;
            }

            // add key to list if it has changed
            String keyStr = key.getKey();
            switch (pv.type) {
                case Boolean:
                    // A key with a stored value is never reported, because the stored value hides
                    // any change in its default.
                    if (!store.contains(keyStr)
                            && (cache.get(keyStr) == null
                                    || pv.getBooleanValue() != ((Boolean)cache.get(keyStr)))) {
                        changedKeys.add(keyStr);
                    }
                    break;
                case Int:
                    if (!store.contains(keyStr)
                            && (cache.get(keyStr) == null
                                    || pv.getIntValue() != ((Integer)cache.get(keyStr)).intValue())) {
                        changedKeys.add(keyStr);
                    }
                    break;
                case Long:
                    if (!store.contains(keyStr)
                            && (cache.get(keyStr) == null
                                    || pv.getLongValue() != ((Long)cache.get(keyStr)).longValue())) {
                        changedKeys.add(keyStr);
                    }
                    break;
                case Float:
                    if (!store.contains(keyStr)
                            && (cache.get(keyStr) == null
                                    || pv.getFloatValue() != ((Float)cache.get(keyStr)).floatValue())) {
                        changedKeys.add(keyStr);
                    }
                    break;
                case String:
                    // A null default and a null or missing cache entry both count as "", so null
                    // to "" is not reported as a change.
                    final String defString = (pv.getStringValue() == null) ? "" : pv.getStringValue();
                    final String cacheString = (cache.containsKey(keyStr) && (cache.get(keyStr) != null))
                            ? (String)cache.get(keyStr) : "";
                    if (!store.contains(keyStr) && !defString.equals(cacheString)) {
                        changedKeys.add(keyStr);
                    }
                    break;
                case StringSet:
                    final Set<String> defSet = pv.getStringSetValue();
                    if (!store.contains(keyStr)
                            && !java.util.Objects.equals(defSet, cache.get(keyStr))) {
                        changedKeys.add(keyStr);
                    }
                    break;
                default:
                    break;
            }
        }

        return changedKeys;
    }
}
