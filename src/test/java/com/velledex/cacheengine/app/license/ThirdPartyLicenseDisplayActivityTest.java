package com.velledex.cacheengine.app.license;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The third-party licences screen shows the packaged licence text, then drops its progress dialog. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLicenseDisplayActivityTest {

    @Test
    public void showsLicenceTextFromAssets() throws Exception {
        ActivityController<ThirdPartyLicenseDisplayActivity> controller =
                Robolectric.buildActivity(ThirdPartyLicenseDisplayActivity.class).setup();
        ThirdPartyLicenseDisplayActivity activity = controller.get();
        assertTrue(activity.progressDialog.isShowing());

        activity.loadTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.licenseText.getText().toString().contains("Apache License 2.0"));

        shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
        assertNull(activity.progressDialog);
    }
}
