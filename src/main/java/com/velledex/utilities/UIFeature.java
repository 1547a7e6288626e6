/*
 * Names UI features by lowercase labels and maps a label back to its constant, ignoring case, or
 * throws NotFoundException when none matches.
 */
package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;

public enum UIFeature
{
    VALROVO("valrovo"),
    OPTIMIZE("optimize"),

    SAFEWEB("safeweb"),
    BONDING("bonding");

    private String text;

    private UIFeature(String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return this.text;
    }

    /**
     * Feature is case insensitive
     */
    public static UIFeature getUIFeatureFromString(String feature)
        throws NotFoundException
    {
        // Compares against labels in declaration order, so "SafeWeb" finds SAFEWEB. A null feature
        // throws NullPointerException before any match is tried.
        for (UIFeature o : UIFeature.values())
        {
            if (feature.equalsIgnoreCase(o.toString()))
            {
                return o;
            }
        }
        throw new NotFoundException(TextBuilders.concatTwo("Can't find feature ", feature));
    }
}
