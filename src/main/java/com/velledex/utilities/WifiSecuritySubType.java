/*
 * Wi-Fi security subtypes, each with a display label returned by toString and a flag saying
 * whether it counts as secured.
 */
package com.velledex.utilities;

public enum WifiSecuritySubType
{
    NOT_APPLICABLE("Not applicable", false),
    UNKNOWN("Unknown", false),
    OPEN("Open (none)", false),

    /**
     * Only WPA, WPA2 and WEP report isSecured() as true.
     */
    WPA("WPA", true),
    WPA2("WPA2", true),
    WEP("WEP", true);

    public boolean isSecured()
    {
        return _secured;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    private WifiSecuritySubType(String name, boolean secured)
    {
        _name = name;
        _secured = secured;
    }
    private final String _name;
    private final boolean _secured;
}
