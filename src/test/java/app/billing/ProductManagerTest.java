package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.exceptions.NotFoundException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

import agent.console.ControlMessageSender;
import app.billing.product.ProductSnapshot;
import app.cache.sqlstore.DataUsageDatabase;
import app.cache.sqlstore.StatisticsStoreTest;
import app.client.DatabaseHelperHolder;
import app.client.RepositoriesImpl;
import app.di.SharedPreferencesStore;
import app.preferences.DefaultPreferenceService;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.product.catalog.MmcClient;
import app.product.catalog.ParameterMapBuilder;
import app.network.LoopbackSetup;
import app.util.ChartRenderer;
import standin.LicenseServerStandIn;

import java.util.Collections;

/**
 * With no purchase there is no product and no licence: the licence server refuses the refresh, which
 * clears a licence flag left from before, so every paid feature reports unlicensed.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductManagerTest {

    LicenseServerStandIn server;

    @After
    public void tearDown() throws Exception {
        MoboConfigInstance.config = null;
        server.close();
    }

    @Test
    public void withoutAPurchaseTheRefreshLeavesTheUserUnlicensed() throws Exception {
        server = new LicenseServerStandIn();
        LoopbackSetup.consoleConfig(server.getPort());
        Context context = RuntimeEnvironment.getApplication();
        PreferenceResolver defaults = new PreferenceResolver();
        final PreferenceService preferences = new DefaultPreferenceService(
                new SharedPreferencesStore(PreferenceManager.getDefaultSharedPreferences(context)), defaults, new OptimizationLevelGuard(defaults));
        preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
        // a registered agent whose purchases the console knows, so the refresh asks the server
        preferences.putString(MelvinorPreference.MMC_ADDRESS, "127.0.0.1");
        preferences.putString(MelvinorPreference.MMC_AGENT_GUID, "agent-1");
        preferences.putBoolean(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN, true);

        DatabaseHelperHolder holder = new DatabaseHelperHolder(context, new DataUsageDatabase(), StatisticsStoreTest.errorSink());
        MmcClient mmc = new MmcClient(context.getPackageName(), new ParameterMapBuilder(context.getPackageName(), null, preferences),
                preferences, false, new ControlMessageSender(), null);
        // the subscriber this device registered as
        preferences.putString(MelvinorPreference.AGENT_NAI, mmc.parameterMapBuilder.getNai(false));
        final ProductManager manager = new ProductManager((method, force) -> {
            throw new NotFoundException("no provider without a product: " + method);
        }, StatisticsStoreTest.errorSink(), new RepositoriesImpl(null, holder, null, preferences), mmc,
                ProductCategory.SECURE_WIFI, new ProductBillingMethod[]{ProductBillingMethod.GOOGLE_PLAY_STORE}, preferences, null, defaults);

        ProductSnapshot snapshot = refreshOffMainThread(manager);
        assertEquals(Collections.singletonList("getProducts"), server.methods);
        assertTrue(snapshot.licenses.isEmpty());
        assertTrue(snapshot.products.isEmpty());
        assertTrue("all licences expired", snapshot.loaded);
        assertFalse(preferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE));
        assertFalse(ChartRenderer.isFeaturePurchased(preferences, UIFeature.VALROVO));
    }
    /** Refreshes the products on a worker thread (the product manager refuses the main thread), running the main
     *  looper meanwhile for what the billing providers post there. */
    public static ProductSnapshot refreshOffMainThread(final ProductManager manager) throws Exception {
        final ProductSnapshot[] snapshot = new ProductSnapshot[1];
        final Exception[] failure = new Exception[1];
        Thread refresh = new Thread(() -> {
            try {
                snapshot[0] = manager.getProductHolder(false, null);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        refresh.start();
        for (long end = System.currentTimeMillis() + 60000; refresh.isAlive() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            refresh.join(20);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        return snapshot[0];
    }
}
