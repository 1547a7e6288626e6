/*
 * Shows a list preference's choices in a single-choice AlertDialog built with a custom dialog
 * theme, and saves the row that is checked when OK is pressed. onClick finds the index of the
 * current value, builds and shows the dialog, then fixes the list height at 200dp when there are
 * more than four entries so its scroll bar stays visible. Tapping a row only moves the check mark;
 * the value changes only in the OK handler.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import app.cache.resources.DialogThemeResources;

/**
 * Custom implementation of a list preference, that gives the list of its popup dialog a fixed height
 * when it has more than four entries (allows scroll-bars to appear)
 */
public class CustomListPreference extends ListPreference {

    @Override
    protected void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), DialogThemeResources.AlertDialogCustom);
        builder.setTitle(getDialogTitle());
        // Defaults to the first row when the value is null or matches no entry value; with
        // duplicate entry values the last match wins, because the loop does not stop early.
        int selectedItemIndex = 0;
        if (getValue() != null) {
            CharSequence[] values = getEntryValues();
            for (int i = 0; i < values.length; i++) {
                if (getValue().contentEquals(values[i])) {
                    selectedItemIndex = i;
                }
            }
        }

        CharSequence[] entries = getEntries();
        // Only moves the check mark; the dialog stays open and nothing is saved until OK.
        DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((AlertDialog)dialog).getListView().setItemChecked(which, true);
            }
        };
        // Single-choice list with the current value checked
        builder.setSingleChoiceItems(entries, selectedItemIndex, mListener);
        builder.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the checked row from the list view, so it reflects the last tap, or the
                // preselected index if there was none.
                int selectedItemIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                CharSequence[] values = getEntryValues();
                // The chosen value is saved only when the change listener accepts it.
                if (values != null && callChangeListener(values[selectedItemIndex].toString())) {
                    setValue(values[selectedItemIndex].toString());
                }
            }
        });
        AlertDialog dialog = builder.show();
        // Runs after show() so the dialog's list view already exists with layout params. For
        // example, with five entries the list is 200dp tall, which applyDimension turns into 600px
        // at density 3.
        if (getEntries().length > 4) {
            ListView mListView = dialog.getListView();
            mListView.setVerticalScrollBarEnabled(true);
            mListView.setScrollbarFadingEnabled(false);
            ViewGroup.LayoutParams layoutParams = mListView.getLayoutParams();
            layoutParams.height
                    = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                    getContext().getResources().getDisplayMetrics());
            mListView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The constructors only pass through to ListPreference; onClick is the only behavior added.
     */
    public CustomListPreference(Context context, AttributeSet attrs,
                          int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }
}
