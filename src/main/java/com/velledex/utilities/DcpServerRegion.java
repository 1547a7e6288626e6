/*
 * Enumerates server regions, each carrying a text label that serves both as its toString and as
 * the key for case-insensitive lookup, with AUTO as the fallback.
 */
package com.velledex.utilities;

public enum DcpServerRegion
{
    AUTO("AUTOSELECT"),
    US_WEST("US_WEST"),
    US_EAST("US_EAST"),
    EU("EU"),
    ASIA_PACIFIC("ASIA_PACIFIC"),
    QA("QA"),
    DEV("DEV"),
    US("US"),
    CA_CENTRAL("CA_CENTRAL");

    private String text;

    private DcpServerRegion(String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return this.text;
    }

    /**
     * Matching ignores case and compares against labels, not constant names, so "us_west" gives
     * US_WEST and "xyz" gives AUTO; a null text throws NullPointerException.
     */
    public static DcpServerRegion getDcpServerRegionEnumFromString(String text)
    {
        if (text.equalsIgnoreCase(DcpServerRegion.AUTO.toString()))
        {
            return DcpServerRegion.AUTO;
        }

        for (DcpServerRegion o : DcpServerRegion.values())
        {
            if (text.equalsIgnoreCase(o.toString()))
            {
                return o;
            }
        }
        return DcpServerRegion.AUTO;
    }


}
