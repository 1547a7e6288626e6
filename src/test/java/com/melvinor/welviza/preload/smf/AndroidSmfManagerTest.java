package com.melvinor.welviza.preload.smf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.evdaro.ms.smf.exceptions.ClientException;
import com.velledex.common.billing.provider.smf.SmfWrappedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Carrier billing without the carrier's SMF framework app: no subscription, no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidSmfManagerTest {

    @Test
    public void withoutTheFrameworkAppThereIsNoSubscriptionAndNoLicence() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidSmfManager smf = new AndroidSmfManager(null, context, null);

        assertFalse(smf.isAvailable());
        try {
            smf.hasActiveSubscription(true);
            fail("a subscription without the framework app");
        } catch (SmfWrappedException e) {
            assertTrue(e.getInnerException() instanceof ClientException);
        }
        try {
            smf.getLicenseList(true);
            fail("licences without the framework app");
        } catch (SmfWrappedException e) {
            assertTrue(e.getInnerException() instanceof ClientException);
        }
    }
}
