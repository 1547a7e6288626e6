package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The list popup's OK keeps the chosen row only when the preference's change listener accepts it. */
@RunWith(RobolectricTestRunner.class)
public class CustomListPreferenceTest {

    @Test
    public void chosenValueIsSavedOnlyWhenTheListenerAcceptsIt() {
        CustomListPreference preference = new CustomListPreference(RuntimeEnvironment.getApplication());
        preference.setEntries(new CharSequence[] {"Low", "High"});
        preference.setEntryValues(new CharSequence[] {"1", "2"});
        preference.setValue("1");

        preference.setOnPreferenceChangeListener((changed, newValue) -> false);
        chooseSecondRow(preference);
        assertEquals("1", preference.getValue());

        preference.setOnPreferenceChangeListener((changed, newValue) -> "2".equals(newValue));
        chooseSecondRow(preference);
        assertEquals("2", preference.getValue());
    }

    private static void chooseSecondRow(CustomListPreference preference) {
        preference.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
