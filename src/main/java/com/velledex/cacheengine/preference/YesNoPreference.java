package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * A yes/no question in a dialog. Answering hands the answer (a Boolean) to the preference's
 * change listener, which runs the action; nothing else is stored here.
 */
public class YesNoPreference extends DialogPreference {

    public YesNoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        callChangeListener(positiveResult);
    }
}
