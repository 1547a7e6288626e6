/*
 * Two security categories with text labels. "NON-SECURED" uses a hyphen and so differs from the
 * constant name NON_SECURED, which makes valueOf fail on that label.
 */
package com.velledex.utilities;

public enum WifiSecurityType
{
    SECURED("SECURED"), 
    NON_SECURED("NON-SECURED"); 
    
    @Override
    public String toString()
    {
        return _name;
    }

    private WifiSecurityType(String name)
    {
        _name = name;
    }
    
    private final String _name;
}
