/*
 * Gives typed access to preferences keyed by MelvinorPreference. Each getter resolves the key's
 * default through the PreferenceResolver, checks the default's declared type, and then asks the
 * PreferenceStore for the stored value, with that default as the fallback. The typed put methods
 * send each value to the PreferenceValidator first and reach the store only when it is accepted.
 * The four DNS address keys take their default from getDnsServer instead of the resolver;
 * getDnsServer in turn reads DNS_METHOD and DNS_SAFE_DNS_LEVEL through getString and the explicit
 * DNS table in the global config. Set editing, the last init time, the optimization bits and the
 * throttling reset are all built on the typed getters.
 */
package app.preferences;

import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.PreferenceType;
import com.velledex.utilities.PreferenceValue;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Default implementation of {@code PreferenceService} that uses a
 * {@code PreferenceStore} to persist preference values.
 */
public class DefaultPreferenceService implements PreferenceService {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DefaultPreferenceService.class
            .getName());

    /**
     * All reads, writes and removals go to this store; the getters rely on its two-argument get
     * methods to return the given fallback when the key is unset.
     */
    public final PreferenceStore store;

    /**
     * Supplies each key's default value and declared type; the typed getters throw
     * IllegalStateException when it returns null for a key.
     */
    public final PreferenceResolver defaults;
    /**
     * Consulted by the five typed put methods only; putPreferences writes to the store without
     * calling it.
     */
    public final PreferenceValidator validator;

    /**
     * Initializes a preference service that uses the given {@code store} to
     * persist preferences, and provides default values using the given
     * {@code defaults}.
     *
     * @param store The {@code PreferenceStore} used to persist/store
     *        preferences.
     * @param defaults Resolver which provides the default values.
     * @param validator validator to ensure values are accepted
     */
    public DefaultPreferenceService(final PreferenceStore store,
            final PreferenceResolver defaults, PreferenceValidator validator) {

        // No argument is checked here, so a null argument only fails on the first call that uses
        // it.
        this.store = store;
        this.defaults = defaults;
        this.validator = validator;
    }

    @Override
    public boolean containsPreference(final MelvinorPreference key, final boolean overrides) {
        // The overrides flag is passed straight to the store's hasKey, so whether non-stored
        // values count is decided by the store.
        return store.hasKey(key.getKey(), overrides);
    }

    @Override
    public boolean hasPreference(final MelvinorPreference key) {
        return store.hasKey(key.getKey(), true);
    }

    @Override
    public boolean getBoolean(final MelvinorPreference key) {
        // The default is resolved before the store is read, so a missing default or a wrong type
        // fails even when a value is stored.
        final PreferenceValue pv = defaults.resolve(key);

        // was lookup successful?
        if (pv == null) {
            throw new IllegalStateException("No default for key: " + key);
        }

        final PreferenceType type = pv.type;
        // The check uses the default's declared type, not the stored value, and a
        // ClassCastException is thrown to match the interface contract.
        if (type != PreferenceType.Boolean) {
            throw new ClassCastException(
                    "Preference default is unexpected type: key=" + key + ", type=" + type);
        }

        return this.store.getBoolean(key.getKey(), pv.getBooleanValue());
    }

    @Override
    public String getString(final MelvinorPreference key) {
        PreferenceValue pv = null;

        // DNS server keys take their default from the explicit DNS config
        if (MelvinorPreference.DNS_PRIMARY_DNS_IP.equals(key)) {
            // The boolean picks the IPv6 list when true, and the index picks primary (0) or
            // secondary (1).
            pv = getDnsServer(false, 0);
        } else if (MelvinorPreference.DNS_SECONDARY_DNS_IP.equals(key)) {
            pv = getDnsServer(false, 1);
        } else if (MelvinorPreference.DNS_PRIMARY_DNS_IP6.equals(key)) {
            pv = getDnsServer(true, 0);
        } else if (MelvinorPreference.DNS_SECONDARY_DNS_IP6.equals(key)) {
            pv = getDnsServer(true, 1);
        } else {
            pv = defaults.resolve(key);

            // was lookup successful?
            if (pv == null) {
                throw new IllegalStateException("No default for key: " + key);
            }
        }

        final PreferenceType type = pv.type;
        if (type != PreferenceType.String) {
            throw new ClassCastException(
                    "Preference default is unexpected type: key=" + key + ", type=" + type);
        }

        return this.store.getString(key.getKey(), pv.getStringValue());
    }

    @Override
    public int getInt(final MelvinorPreference key) {
        final PreferenceValue pv = defaults.resolve(key);

        // was lookup successful?
        if (pv == null) {
            throw new IllegalStateException("No default for key: " + key);
        }
        final PreferenceType type = pv.type;
        if (type != PreferenceType.Int) {
            throw new ClassCastException(
                    "Preference default is unexpected type: key=" + key + ", type=" + type);
        }

        return this.store.getInt(key.getKey(), pv.getIntValue());
    }

    @Override
    public long getLong(final MelvinorPreference key) {
        final PreferenceValue pv = defaults.resolve(key);

        // was lookup successful?
        if (pv == null) {
            throw new IllegalStateException("No default for key: " + key);
        }
        final PreferenceType type = pv.type;
        if (type != PreferenceType.Long) {
            throw new ClassCastException(
                    "Preference default is unexpected type: key=" + key + ", type=" + type);
        }

        return this.store.getLong(key.getKey(), pv.getLongValue());
    }

    @Override
    public Set<String> getStringSet(final MelvinorPreference key) {
        final PreferenceValue pv = defaults.resolve(key);

        // was lookup successful?
        if (pv == null) {
            throw new IllegalStateException("No default for key: " + key);
        }
        final PreferenceType type = pv.type;
        if (type != PreferenceType.StringSet) {
            throw new ClassCastException(
                    "Preference default is unexpected type: key=" + key + ", type=" + type);
        }

        return this.store.getStringSet(key.getKey(), pv.getStringSetValue());
    }

    @Override
    public boolean putBoolean(final MelvinorPreference key, final boolean value) {
        if (this.validator.allowBooleanPreference(key, value)) {
            return this.store.putBoolean(key.getKey(), value);
        } else {
            return false;
        }
    }

    @Override
    public boolean putString(final MelvinorPreference key, final String value) {
        if (this.validator.allowStringPreference(key, value)) {
            return this.store.putString(key.getKey(), value);
        } else {
            return false;
        }
    }

    @Override
    public boolean putInt(final MelvinorPreference key, final int value) {
        if (this.validator.allowIntPreference(key, value)) {
            return this.store.putInt(key.getKey(), value);
        } else {
            return false;
        }
    }

    @Override
    public boolean putLong(final MelvinorPreference key, final long value) {
        if (this.validator.allowLongPreference(key, value)) {
            return this.store.putLong(key.getKey(), value);
        } else {
            return false;
        }
    }

    @Override
    public boolean putStringSet(final MelvinorPreference key, final Set<String> value) {
        if (this.validator.allowSetPreference(key, value)) {
            return this.store.putStringSet(key.getKey(), value);
        } else {
            return false;
        }
    }

    @Override
    public boolean putPreferences(Map<MelvinorPreference, PreferenceValue> preferences) {
        // Only the keys are translated, via getKey; if two enum keys share a key string, the later
        // entry in iteration order overwrites the earlier one.
        HashMap<String, PreferenceValue> convertedPreferences = new HashMap(preferences.size());

        for (Map.Entry<MelvinorPreference, PreferenceValue> kv : preferences.entrySet()) {
            MelvinorPreference key = kv.getKey();
            PreferenceValue value = kv.getValue();
            convertedPreferences.put(key.getKey(), value);
        }

        return this.store.putAll(convertedPreferences);
    }

    @Override
    public Object getValue(final MelvinorPreference key) {
        // Unlike the typed getters, a key with no default yields null here instead of an
        // exception.
        final PreferenceValue p = defaults.resolve(key);
        if (p == null) {
            return null;
        }
        final PreferenceType type = p.type;

        switch (type) {
            case Boolean:
                return getBoolean(key);

            case Int:
                return getInt(key);

            case Long:
                return getLong(key);

            case Float:
                // There is no getFloat(MelvinorPreference), so the float case repeats the
                // resolve-and-check steps inline before reading the store.
                PreferenceValue pv = defaults.resolve(key);

                // was lookup successful?
                if (pv == null) {
                    throw new IllegalStateException("No default for key: " + key);
                }
                final PreferenceType tp = pv.type;
                if (tp != PreferenceType.Float) {
                    throw new ClassCastException(
                            "Preference default is unexpected type: key=" + key + ", type=" + tp);
                }

                return this.store.getFloat(key.getKey(), pv.getFloatValue());

            case String:
                return getString(key);

            case StringSet:
                return getStringSet(key);
        }

        // Reached only when the default's type matches none of the six cases above.
        throw new IllegalStateException("Unsupported pref type: " + key + " type=" + type);
    }

    public void removePreference(final MelvinorPreference key) {
        this.store.remove(key.getKey());
    }

    @Override
    public boolean removeIfPresent(final MelvinorPreference key) {
        // True is returned whenever the store's contains reports the key, and only then is remove
        // called.
        if (this.store.contains(key.getKey())) {
            this.store.remove(key.getKey());
            return true;
        }

        return false;
    }

    @Override
    public boolean addToStringSet(MelvinorPreference key, String setValue) {
        // The sizes are compared on a copy, so the result reflects set membership, not whether
        // putStringSet succeeded. For example, adding "c" to {a,b} gives 3 > 2, so true, while
        // adding "b" gives 2 > 2, so false.
        final Set<String> original = getStringSet(key);
        final Set<String> updated = new HashSet<String>(original.size() + 1);
        updated.addAll(original);
        updated.add(setValue);
        putStringSet(key, updated);
        return updated.size() > original.size();
    }

    @Override
    public boolean removeFromStringSet(MelvinorPreference key, String setValue) {
        // Returns true once the value was in the set, whatever putStringSet returns.
        final Set<String> updated = getStringSet(key);
        if (updated.remove(setValue)) {
            putStringSet(key, updated);
            return true;
        }

        return false;
    }

    @Override
    public String getLastUnexpectedInitTime() {
        // Compares numerically when both strings parse as long, else lexically. So "10" sorts
        // after "9", where plain string order would put "9" last. Because TreeSet drops entries
        // that compare equal, "10" and "010" keep only one.
        final Set<String> times = new TreeSet<String>(new Comparator() {

            @Override
            public int compare(Object first, Object second) {
                final String firstTime = (String)first;
                final String secondTime = (String)second;

                try {
                    return Long.valueOf(firstTime).compareTo(Long.valueOf(secondTime));
                } catch (NumberFormatException e) {
                    return firstTime.compareTo(secondTime);
                }
            }
        });

        times.addAll(this.getStringSet(MelvinorPreference.UNEXPECTED_INITIALIZATION_TIMES));

        // last() throws NoSuchElementException on an empty set, which is turned into the
        // documented null result.
        try {
            final String lastTime = ((TreeSet<String>)times).last();
            return lastTime;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    @Override
    public void setMmcApprovedDetailedStats(Boolean approved) {
        if (approved == null) {
            logger.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to NULL");
            // A null argument removes the entry, so getMmcApprovedDetailedStats can again return
            // null when the config also has no value.
            store.remove("mmc_approved_detailed_stats");
        } else {
            logger.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to " + approved);
            store.putBoolean("mmc_approved_detailed_stats", approved);
        }
    }

    @Override
    public Boolean getMmcApprovedDetailedStats() {
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        Boolean configValue = config.getMmcApprovePostDetailedStatsDefault();

        // There are three outcomes. If the config value and the stored entry are both absent, the
        // result is null. If the config is null but an entry is stored, the stored value wins
        // (TRUE is only a fallback). If the config is non-null, the stored value is returned when
        // present, else the config value.
        if ((configValue != null) || store.contains("mmc_approved_detailed_stats")) {
            // either configValue is non-null, or it is null and preference exists.

            // use default preference true if configValue is null
            if (configValue == null) {
                configValue = Boolean.TRUE;
            }
            logger.info("isMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to "
                    + configValue);

            return store.getBoolean("mmc_approved_detailed_stats", configValue);

        } else {
            // both configValue and preference value is null
            return null;
        }
    }

    @Override
    public boolean isDeveloperMode() {
        // Only values of 9 or more count as developer mode; 8 does not.
        return getInt(MelvinorPreference.DEVELOPER_MODE) > 8;
    }

    @Override
    public void ensureAutoUpdateDefault() {
        final MelvinorPreference preference = MelvinorPreference.AUTOUPDATE_ENABLED;
        // hasPreference passes overrides as true, so any value the store reports with overrides
        // counts as present. The write still goes through the validator.
        if (!hasPreference(preference)) {
            putBoolean(preference, true);
        }
    }

    @Override
    public void resetInvalidThrottlingOverride() {
        // Reads through the default path, so an unset key is checked against its default. For
        // example, "abc" fails to parse and is removed, "0" is removed, and "512" is kept.
        final String throttlingCodes = getString(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE);
        boolean reset = false;

        try {
            Integer.valueOf(throttlingCodes);
        } catch (NumberFormatException e) {
            reset = true;
        }

        if (throttlingCodes.equalsIgnoreCase("0") || reset) {
            removePreference(MelvinorPreference.THROTTLING_MAX_KBPS_OVERRIDE);
        }
    }

    @Override
    public boolean isOptimizationBit0() {
        // OPTIMIZATION_LEVEL is parsed as an integer bitmask; for example "5" (binary 101) gives
        // bit0 true, bit1 false and bit2 true. A non-numeric value throws NumberFormatException.
        return (Integer.parseInt(getString(MelvinorPreference.OPTIMIZATION_LEVEL)) & 1) > 0;
    }

    @Override
    public boolean isOptimizationBit1() {
        return (Integer.parseInt(getString(MelvinorPreference.OPTIMIZATION_LEVEL)) & 2) > 0;
    }

    @Override
    public boolean isOptimizationBit2() {
        return (Integer.parseInt(getString(MelvinorPreference.OPTIMIZATION_LEVEL)) & 4) > 0;
    }

    @Override
    public boolean isOptimizationBit2Or3() {
        final int optimizationValue = Integer.parseInt(getString(MelvinorPreference.OPTIMIZATION_LEVEL));
        // Masks 4 and 8 cover bits 2 and 3; for example 8 gives true and 3 gives false.
        return ((optimizationValue & 4) > 0) || ((optimizationValue & 8) > 0);
    }

    @Override
    public boolean getLastSeenEnabledState() {
        // The fallback getBoolean(ENABLED) is evaluated even when a value is stored, so a missing
        // default for ENABLED throws here.
        return store.getBoolean(MelvinorPreference.LAST_SEEN_ENABLED_STATE.getKey(),
                getBoolean(MelvinorPreference.ENABLED));
    }

    //
    // HELPER METHODS (non-required API)
    //

    public final PreferenceValue getDnsServer(final boolean ipv6, final int index) {
        // These keys are not among the DNS address keys in getString, so reading them here does
        // not call getDnsServer again.
        final String dnsMethod = getString(MelvinorPreference.DNS_METHOD);
        final String dnsSafetyLevel = getString(MelvinorPreference.DNS_SAFE_DNS_LEVEL);
        // This starting value is returned unless the method is explicit, the safety level has an
        // entry and the requested list is long enough.
        PreferenceValue ip = PreferenceResolver.emptyString;

        if (DnsConfig.DnsMethods.EXPLICIT.matches(dnsMethod)) {
            // The DNS safety level string is used as the key into the explicit DNS table.
            final DnsProtocolConfig dnsInfo = MoboConfigInstance.get().getGlobal().getDns().getExplicit()
                    .get(dnsSafetyLevel);

            if (dnsInfo != null) {
                final String[] servers = (ipv6 ? dnsInfo.getServers6() : dnsInfo.getServers4());
                // The length check keeps index 1 in bounds; a single-server list yields the empty
                // default for the secondary key.
                if (servers != null && servers.length > index) {
                    ip = new PreferenceValue(PreferenceValue.Dynamic.DYNAMIC, servers[index]);
                }
            }
        }

        return ip;
    }
}
