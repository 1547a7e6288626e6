package com.evdaro.ms.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.subscriber.SubscriberManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The carrier's SMF framework app is not installed: the SDK finds no client, gets no token and so
 * no subscriber.
 */
@RunWith(RobolectricTestRunner.class)
public class SmfFrameworkAbsentTest {

    @Test
    public void noFrameworkClientMeansNoTokenAndNoSubscriber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(FrameworkClient.CLIENT_MISSING, FrameworkClient.INSTANCE.isClientAvailable(context));
        assertNull(new OAuthServices(context).setClientId("client").setClientSecret("secret")
                .requestClientCredentialsToken(false));
        try {
            SubscriberManager.Companion.get(context).getSubscriberInfo("client", "secret");
            fail("subscriber info without a framework client");
        } catch (GenericErrorException e) {
            assertEquals("invalid_client", e.getErrorResponse().getErrors().get(0).getMessage());
        }
    }

    /** Boot and an upgrade of this package reach ConfigurationReceiver; its work, with no other client, enables the SDK's own activities. */
    @Test
    public void bootAndUpgradeRunTheConfigurationWork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            context.sendBroadcast(new Intent(action));
            List<WorkInfo> runs = null;
            for (int i = 0; i < 100 && (runs == null || !runs.get(runs.size() - 1).getState().isFinished()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                runs = WorkManager.getInstance(context).getWorkInfosForUniqueWork("smf_config_work").get();
            }
            assertEquals(WorkInfo.State.SUCCEEDED, runs.get(runs.size() - 1).getState());
        }
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, "com.evdaro.ms.smf.activities.PermissionsActivity")));
    }
}
