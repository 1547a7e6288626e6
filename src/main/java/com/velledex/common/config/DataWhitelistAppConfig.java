/*
 * Holds whitelisted apps as named, described items and separately tracks a set of integer uids.
 * updateUids fills the uid set and isWhitelistedApp reads it, both under uidsLock. equals,
 * hashCode and validate use the inherited optimization level and the apps array but ignore the
 * uids.
 */
package com.velledex.common.config;

import app.core.lang.builder.EqualsBuilder;
import app.core.lang.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataWhitelistAppConfig extends DataWhitelistConfig {
    private DataWhitelistDescribedItem[] apps = new DataWhitelistDescribedItem[] {};
    private final Object uidsLock = new Object();
    private final Set<Integer> appUids = new HashSet<Integer>();

    /**
     * Combines the inherited optimizationLevel comparison with an element-by-element comparison of
     * the apps arrays.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DataWhitelistAppConfig)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        final DataWhitelistAppConfig rhs = (DataWhitelistAppConfig) obj;
        final EqualsBuilder eb = new EqualsBuilder();
        final boolean superEquals = super.equals(obj);
        if (eb.isEquals) {
            eb.isEquals = superEquals;
        }
        eb.appendArrayEquals(this.apps, rhs.apps);

        return eb.isEquals;
    }

    /**
     * Builds a fresh array of names in apps order. A null apps array gives an empty array.
     */
    public String[] getApps() {
        final List<String> appNames = new ArrayList<String>();

        if (this.apps != null) {
            for (final DataWhitelistDescribedItem app : this.apps) {
                appNames.add(app.getName());
            }
        }

        return appNames.toArray(new String[] {});
    }

    public List<String> getDescriptions() {
        final List<String> descriptions = new ArrayList<String>();

        if (this.apps != null) {
            for (final DataWhitelistDescribedItem app : this.apps) {
                descriptions.add(app.getDescription());
            }
        }

        return descriptions;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hcb = new HashCodeBuilder(17, 31);
        final int superHashCode = super.hashCode();
        // Folds the inherited hash in as the first term, total * multiplier + superHash, before
        // the apps array is added.
        hcb.total = hcb.total * hcb.multiplier + superHashCode;
        hcb.appendArray(this.apps);
        return hcb.total;
    }

    /**
     * Scans the uid set under the lock. A null argument matches no non-null uid, because
     * equals(null) returns false.
     */
    public boolean isWhitelistedApp(final Integer inUid) {
        synchronized (this.uidsLock) {
            for (final Integer uid : this.appUids) {
                if (uid.equals(inUid)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setApps(final DataWhitelistDescribedItem[] apps) {
        this.apps = apps;
    }

    /**
     * Clearing and refilling under the same lock means a reader sees either the old set or the new
     * set, never a half-filled one.
     */
    public void updateUids(final Set<Integer> newAppUids) {
        synchronized (this.uidsLock) {
            this.appUids.clear();
            this.appUids.addAll(newAppUids);
        }
    }

    @Override
    public void validate() throws IllegalArgumentException {
        super.validate();

        // Each item must have both a name and a description.
        if (this.apps != null) {
            for (final DataWhitelistDescribedItem app : this.apps) {
                app.validate();
            }
        }
    }
}
