package com.velledex.cacheengine.app.datawhitelist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.DataWhitelistDescribedItem;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The data-whitelist update screen lists the configured descriptions once; OK closes it. */
@RunWith(RobolectricTestRunner.class)
public class DataWhitelistUpdateActivityTest {

    @Test
    public void listsWhitelistDescriptionsAndClosesOnOk() {
        DataWhitelistDescribedItem maps = new DataWhitelistDescribedItem();
        maps.setName("com.example.maps");
        maps.setDescription("Maps traffic is not counted");
        DataWhitelistAppConfig apps = new DataWhitelistAppConfig();
        apps.setApps(new DataWhitelistDescribedItem[] {maps});
        MoboConfigInstance.get().getGlobal().setOptimizeAppsWhitelist(new DataWhitelistAppConfig[] {apps});

        DataWhitelistUpdateActivity activity =
                Robolectric.buildActivity(DataWhitelistUpdateActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("- Maps traffic is not counted"));
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
