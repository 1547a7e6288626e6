package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The manage-space screen asks first; Yes sets the cache-clear flag, says so and closes. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceActivityTest {

    @Test
    public void yesSetsCacheClearFlagAndCloses() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ManageSpaceActivity activity = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        activity.prefs.putBoolean(MelvinorPreference.CACHE_CLEAR_FLAG, false);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.prefs.getBoolean(MelvinorPreference.CACHE_CLEAR_FLAG));
        assertEquals("Data was cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
