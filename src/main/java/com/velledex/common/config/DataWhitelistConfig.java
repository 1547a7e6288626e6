/*
 * Base whitelist config holding an optimization bit mask; subclasses build their equals, hashCode
 * and validate on top of it.
 */
package com.velledex.common.config;

import app.core.lang.builder.HashCodeBuilder;

public class DataWhitelistConfig implements MoboConfigBase {
    // bit mask of enabled capabilities
    private int optimizationLevel = 7;

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DataWhitelistConfig)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        final DataWhitelistConfig rhs = (DataWhitelistConfig) obj;
        return rhs.optimizationLevel == this.optimizationLevel;
    }

    public int getOptimizationLevel() {
        return this.optimizationLevel;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hcb = new HashCodeBuilder(17, 31);
        hcb.append(this.optimizationLevel);
        return hcb.total;
    }

    /**
     * True when any bit of the argument is also set in optimizationLevel. Example: with the
     * default 7 (bits 1, 2 and 4), an argument of 2 gives 2 & 7 = 2, which is true; 8 gives 0,
     * which is false.
     */
    public boolean isCapabilityEnabled(final int dataOptimizationLevel) {
        return (dataOptimizationLevel & this.optimizationLevel) > 0;
    }

    public void setOptimizationLevel(final int optimizationLevel) {
        this.optimizationLevel = optimizationLevel;
    }

    /**
     * Nothing is checked here, but both subclasses call super.validate(), so any check added here
     * reaches them too.
     */
    @Override
    public void validate() throws IllegalArgumentException {
    }
}
