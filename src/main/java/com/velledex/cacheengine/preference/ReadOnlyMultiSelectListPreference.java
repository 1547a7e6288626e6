/*
 * Shows a multi-select preference in a themed AlertDialog that works in two modes. In normal mode,
 * rows start checked for each entry value found in the stored set, and OK saves the set of checked
 * rows. In read-only mode, every row starts checked, taps cannot uncheck them, and OK saves
 * nothing. Lists with more than four entries get a fixed 200dp height with a scroll bar that stays
 * visible, and both title and summary come from displayText.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;

import app.cache.resources.DialogThemeResources;

import java.util.HashSet;
import java.util.Set;

public class ReadOnlyMultiSelectListPreference extends MultiSelectListPreference {

    /**
     * Read when the dialog is built and again on every tap and on OK, so changing it while the
     * dialog is open affects later taps.
     */
    public boolean readOnly = false;
    /**
     * Used as the dialog title and returned by both getTitle and getSummary.
     */
    public String displayText;

    @Override
    protected void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), DialogThemeResources.AlertDialogCustom);
        builder.setTitle(displayText);
        CharSequence[] values = getEntries();
        CharSequence[] entryValues = getEntryValues();
        // Sized by the entry values; the shown labels (entries) must line up with them one to one.
        boolean[] checkedItems = new boolean[entryValues.length];
        if (readOnly) {
            for (int i = 0; i < checkedItems.length; i++) {
                checkedItems[i] = true;
            }
        } else {
            // Each entry value is matched against the stored strings by content, so a stored
            // string with no matching entry value is ignored; a null or empty set leaves every row
            // unchecked.
            Set<String> checkedValues = getValues();
            for (int i = 0; i < checkedItems.length; i++) {
                CharSequence value = entryValues[i];
                boolean itemChecked = false;
                if (value != null && checkedValues != null && !checkedValues.isEmpty()) {
                    for (String s : checkedValues) {
                        if (s.contentEquals(value)) {
                            itemChecked = true;
                            break;
                        }
                    }
                }
                checkedItems[i] = itemChecked;
            }
        }

        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // In read-only mode items cannot be unchecked
                ((AlertDialog) dialog).getListView().setItemChecked(which, isChecked || readOnly);
            }
        };

        // Multi-choice list with the checked items preselected
        builder.setMultiChoiceItems(values, checkedItems, listener);
        builder.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!readOnly) {
                    AlertDialog mAlertDialog = (AlertDialog) dialog;
                    Set<String> values = new HashSet<>();
                    CharSequence[] entryValues = getEntryValues();
                    // These positions index entryValues, so the labels given to
                    // setMultiChoiceItems must be in the same order.
                    SparseBooleanArray checkedPositions = mAlertDialog.getListView().getCheckedItemPositions();
                    // The sparse array can also hold positions that were later unchecked, stored
                    // with false, hence the valueAt test.
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        if (checkedPositions.valueAt(i)) {
                            values.add(entryValues[checkedPositions.keyAt(i)].toString());
                        }
                    }
                    // The set starts new each time, so it holds exactly the rows checked when OK
                    // was pressed. It is saved only when the change listener accepts it.
                    if (callChangeListener(values)) {
                        setValues(values);
                    }

                }
            }
        });

        AlertDialog dialog = builder.show();
        // Runs after show() so the list view exists; for example, with five entries the list is
        // fixed at 200dp, converted to pixels for the screen density.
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
     * Both title and summary return displayText rather than the values set on the base preference.
     */
    @Override
    public CharSequence getSummary() {
        return displayText;
    }

    @Override
    public CharSequence getTitle() {
        return displayText;
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs,
                                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadOnlyMultiSelectListPreference(Context context) {
        super(context);
    }
}
