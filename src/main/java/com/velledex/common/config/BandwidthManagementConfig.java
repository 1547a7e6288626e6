package com.velledex.common.config;

/**
 * Groups the bandwidth limit with the request rules it applies to and the exclusions from it.
 * validate() checks the nested configs only; name, enabled and maxKbps are not range-checked.
 */
public class BandwidthManagementConfig implements MoboConfigBase{

    private String name = "";
    private boolean enabled = true;
    /**
     * This is in kilobits per second. Zero or negative values are accepted as set.
     */
    private int maxKbps = 500;
    /**
     * Starts as an empty array, so an unconfigured instance manages nothing. setManaged may
     * replace it with null, and validate() tolerates that.
     */
    private BandwidthManagedRequestConfig[] managed = new BandwidthManagedRequestConfig[0];
    /**
     * A default exclusion set is present, so its playlist content types apply unless it is
     * replaced.
     */
    private BandwidthManagedExcludedConfig excluded = new BandwidthManagedExcludedConfig();


    /**
     * Getter for excluded.
     *
     * @return the excluded
     */
    public BandwidthManagedExcludedConfig getExcluded() {
        return excluded;
    }


    /**
     * Getter for managed.
     *
     * @return the managed
     */
    public BandwidthManagedRequestConfig[] getManaged() {
        return managed;
    }


    /**
     * Getter for maxKbps.
     *
     * @return the maxKbps
     */
    public int getMaxKbps() {
        return maxKbps;
    }


    /**
     * Getter for name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Getter for enabled.
     *
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Setter for enabled.
     *
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Setter for excluded.
     *
     * @param excluded the excluded to set
     */
    public void setExcluded(BandwidthManagedExcludedConfig excluded) {
        this.excluded = excluded;
    }


    /**
     * Setter for managed.
     *
     * @param managed the managed to set
     */
    public void setManaged(BandwidthManagedRequestConfig[] managed) {
        this.managed = managed;
    }


    /**
     * Setter for maxKbps.
     *
     * @param maxKbps the maxKbps to set
     */
    public void setMaxKbps(int maxKbps) {
        this.maxKbps = maxKbps;
    }


    /**
     * Setter for name.
     *
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A null array skips validation of managed rules. The first managed rule with a bad domain
        // regex aborts the whole check.
        if (managed != null) {
            for (BandwidthManagedRequestConfig managedRequestConfig : managed) {
                managedRequestConfig.validate();
            }
        }
        // A null excluded config is skipped rather than rejected.
        if (excluded != null) {
            excluded.validate();
        }
    }
}
