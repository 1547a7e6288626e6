/*
 * Holds DNS settings: enable and availability flags, a method name that chooses between two
 * host-keyed maps of DnsProtocolConfig, and a default entry key. getEnabledConfigs picks the
 * explicit or custom map by method, and getEnabledConfig and getBlockConfigOrNull look a host up
 * in that map. validate requires the default entry to exist in the chosen map, forbids enabled
 * without available, and validates every protocol config in both maps. The method starts empty, so
 * getEnabledConfigs throws until a known method is stored.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;
import app.preferences.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DnsConfig implements MoboConfigBase {
    /**
     * The lower-case _name is used only by matches, which ignores case. setMethod compares against
     * the constant's name instead.
     */
    public enum DnsMethods {
        EXPLICIT("explicit"),
        CUSTOM("custom");

        private final String _name;

        DnsMethods(final String in) {
            this._name = in;
        }

        public boolean matches(final String word) {
            return this._name.equalsIgnoreCase(word);
        }
    }

    private boolean enabled = false;
    private boolean available = false;
    private String method = "";
    /**
     * validate looks this key up in the map chosen by method, so the key must be present there
     * whenever a method is set.
     */
    private String defaultEntry = "0";
    private Map<String, DnsProtocolConfig> explicit = new HashMap<String, DnsProtocolConfig>();
    private Map<String, DnsProtocolConfig> custom = new HashMap<String, DnsProtocolConfig>();

    /**
     * The host is looked up only when enabled, and the lookup runs twice. When disabled, the
     * method returns null without touching either map.
     */
    public DnsProtocolConfig.BlockDetectionConfig getBlockConfigOrNull(final String remoteHost) {
        return this.isEnabled() && this.getEnabledConfig(remoteHost).getBlockDetection() != null
                ? this.getEnabledConfig(remoteHost).getBlockDetection()
                : null;
    }

    /**
     * Scans the keys ignoring case, so "Dns1" finds "dns1", whereas getEnabledConfig does an exact
     * map lookup. Throws NotFoundException when no key matches.
     */
    public DnsProtocolConfig getCustom(final String ip) throws NotFoundException {
        for (final String host : this.custom.keySet()) {
            if (host.equalsIgnoreCase(ip)) {
                return this.custom.get(host);
            }
        }

        throw new NotFoundException(TextBuilders.concatTwo("No config for ", ip));
    }

    public Collection<DnsProtocolConfig> getCustomConfigs() {
        return this.custom.values();
    }

    public String getDefaultEntry() {
        return this.defaultEntry;
    }

    public DnsProtocolConfig getEnabledConfig(final String remoteHost) {
        final Map<String, DnsProtocolConfig> enabledConfigs = this.getEnabledConfigs();

        return enabledConfigs.get(remoteHost);
    }

    public Map<String, DnsProtocolConfig> getEnabledConfigs() {
        // Compares against the constant names ignoring case, so "explicit" and "EXPLICIT" both
        // select the explicit map. The default empty method reaches the exception.
        if (this.method.equalsIgnoreCase(DnsMethods.EXPLICIT.name())) {
            return this.explicit;
        } else if (this.method.equalsIgnoreCase(DnsMethods.CUSTOM.name())) {
            return this.custom;
        } else {
            throw new IllegalArgumentException(
                    TextBuilders.newStringBuilder("Unknown DNS method: ").append(this.method).toString());
        }
    }

    public Map<String, DnsProtocolConfig> getExplicit() {
        return this.explicit;
    }

    /**
     * Indexes the keys in HashMap iteration order, which is not insertion order and can change as
     * entries are added. An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
     */
    public DnsProtocolConfig getExplicitConfig(final int index) {
        String s;
        final String[] arr = this.explicit.keySet().toArray(new String[this.explicit.size()]);
        s = arr[index];
        return this.explicit.get(s);
    }

    public Collection<DnsProtocolConfig> getExplicitConfigs() {
        return this.explicit.values();
    }

    public String getMethod() {
        return this.method;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setAvailable(final boolean available) {
        this.available = available;
    }

    /**
     * Copies the entries into the existing map after clearing it. The map object held here stays
     * the same, and later changes to the argument map are not seen.
     */
    public void setCustom(final Map<String, DnsProtocolConfig> custom) {
        this.custom.clear();
        this.custom.putAll(custom);
    }

    public void setDefaultEntry(final String defaultEntry) {
        this.defaultEntry = defaultEntry;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setExplicit(final Map<String, DnsProtocolConfig> explicit) {
        this.explicit.clear();
        this.explicit.putAll(explicit);
    }

    public void setMethod(final String method) {
        boolean isOK = false;
        for (final DnsMethods dnsMethods : DnsMethods.values()) {
            // An enum constant's toString() with no override is its name, so only the exact
            // strings EXPLICIT and CUSTOM pass. A rejected value throws and leaves the current
            // method unchanged.
            if (method.equals(dnsMethods.toString())) {
                isOK = true;
                break;
            }
        }

        if (!isOK) {
            throw new IllegalArgumentException(TextBuilders.concatTwo("Unknown DNS method: ", method));
        }

        this.method = method;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // An empty method skips the default-entry check. Example: method CUSTOM, defaultEntry "0"
        // and a custom map holding only "a" throws IllegalStateException.
        if (StringUtils.hasText(this.method)) {
            if (DnsMethods.EXPLICIT.matches(this.method) && !this.explicit.containsKey(this.defaultEntry)) {
                throw new IllegalStateException(this.defaultEntry + " doesn't exist for " + this.method);
            }
            if (DnsMethods.CUSTOM.matches(this.method) && !this.custom.containsKey(this.defaultEntry)) {
                throw new IllegalStateException(this.defaultEntry + " doesn't exist for " + this.method);
            }
        }

        // Enabled requires available, but available on its own is allowed.
        if (this.enabled && !this.available) {
            throw new IllegalStateException("DnsConfig cannot be enabled and not available");
        }

        if (this.explicit != null) {
            for (final DnsProtocolConfig dnsProtocolConfig : this.explicit.values()) {
                dnsProtocolConfig.validate();
            }
        }

        if (this.custom != null) {
            for (final DnsProtocolConfig dnsProtocolConfig : this.custom.values()) {
                dnsProtocolConfig.validate();
            }
        }
    }

    public Map<String, DnsProtocolConfig> getCustom() {
        return custom;
    }
}
