/*
 * Holds optimisation settings as plain fields: a level string, a roaming-only flag and three Wi-Fi
 * permission flags. Each has its own getter and setter with no checks or links between fields, and
 * validate accepts any combination. Callers read the values directly.
 */
package com.velledex.common.config;

public class OptimizeConfig implements MoboConfigBase
{
    public static final String OPTIMIZATION_LEVEL_DEFAULT = "9";
    
    /**
     * Starts as null. Nothing in this class falls back to OPTIMIZATION_LEVEL_DEFAULT, so getLevel
     * returns null until setLevel is called.
     */
    private String level = null;
    
    private boolean isRoamingOnly = false;
    private boolean allowWifiCaching = false;
    private boolean allowWifiCompression = false;
    private boolean allowWifiThrottling = false;
    
    public String getLevel()
    {
        return level;
    }
    
    public boolean isAllowWifiCaching() 
    {
        return allowWifiCaching;
    }

    public boolean isAllowWifiCompression() 
    {
        return allowWifiCompression;
    }

    public boolean isAllowWifiThrottling() 
    {
        return allowWifiThrottling;
    }

    public boolean isRoamingOnly()
    {
        return isRoamingOnly;
    }
    
    public void setAllowWifiCaching(boolean allowWifiCaching) 
    {
        this.allowWifiCaching = allowWifiCaching;
    }

    public void setAllowWifiCompression(boolean allowWifiCompression)
    {
        this.allowWifiCompression = allowWifiCompression;
    }

    public void setAllowWifiThrottling(boolean allowWifiThrottling)
    {
        this.allowWifiThrottling = allowWifiThrottling;
    }

    public void setLevel(String level)
    {
        this.level = level;
    }
    
    public void setRoamingOnly(boolean isRoamingOnly)
    {
        this.isRoamingOnly = isRoamingOnly;
    }
    
    /**
     * Intentionally empty: no level format or flag combination is rejected here.
     */
    @Override
    public void validate() throws IllegalArgumentException
    {
    }
}
