/*
 * A Preference adding no behavior, keeping only the constructor used when it is inflated from XML.
 */
package com.melvinor.welviza.preload;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class TogglePreference extends Preference {

    public TogglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
