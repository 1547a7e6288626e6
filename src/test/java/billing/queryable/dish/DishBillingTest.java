package billing.queryable.dish;

import app.network.LoopbackSetup;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.preferences.PreferenceService;
import standin.DishBillingStandIn;

/**
 * DISH billing against its server's stand-in, which refuses: the token request (with the hidden
 * client credentials left undecoded) gets no token, so the subscriber is not active and stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class DishBillingTest {

    DishBillingStandIn server;

    @After
    public void tearDown() throws Exception {
        MoboConfigInstance.config = null;
        server.close();
    }

    @Test
    public void theRefusingServerLeavesTheSubscriberInactive() throws Exception {
        server = new DishBillingStandIn();
        GlobalConfig global = new GlobalConfig();
        global.getDlpBilling().setBaseUrl(server.url("/dlp/"));
        global.getDlpBilling().setTestBaseUrl(server.url("/dlp-test/"));
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.config = config;
        Context context = RuntimeEnvironment.getApplication();
        PreferenceService preferences = LoopbackSetup.preferences();
        preferences.putString(MelvinorPreference.BILLING_TEST_MSISDN, "5550100");

        DlpBillingClient client = new DlpBillingClient(preferences, null);
        assertFalse(client.isSubscriberActive(true));
        assertTrue(server.requests > 0);
    }
}
