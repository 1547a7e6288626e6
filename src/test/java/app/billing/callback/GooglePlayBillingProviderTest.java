package app.billing.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.console.ControlMessageSender;
import app.account.ServiceDescriptor;
import app.billing.ProductManager;
import app.billing.ProductManagerTest;
import app.billing.ProductManagerFactory;
import app.billing.product.BillingCallback;
import app.billing.product.ProductSnapshot;
import app.cache.sqlstore.DataUsageDatabase;
import app.cache.sqlstore.LicenseDao;
import app.cache.sqlstore.ProductDao;
import app.cache.sqlstore.StatisticsStoreTest;
import app.client.DatabaseHelperHolder;
import app.client.Repositories;
import app.client.RepositoriesImpl;
import app.di.SharedPreferencesStore;
import app.preferences.DefaultPreferenceService;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.valrovo.ui.PreloadClientRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The product manager on Google Play billing without the Play Store: a stored licence that has
 * expired is not confirmed, the user stays unlicensed, and buying ends "billing unavailable" with no
 * licence.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {

    @After
    public void tearDown() {
        MoboConfigInstance.config = null;
    }

    @Test
    public void withoutThePlayStoreTheUserStaysUnpaid() throws Exception {
        GlobalConfig global = new GlobalConfig();
        global.setSupportedBillingMethods(Collections.singletonMap("1", ProductBillingMethod.GOOGLE_PLAY_STORE.name()));
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.config = config;
        Context context = RuntimeEnvironment.getApplication();
        PreferenceResolver defaults = new PreferenceResolver();
        PreferenceService preferences = new DefaultPreferenceService(
                new SharedPreferencesStore(PreferenceManager.getDefaultSharedPreferences(context)), defaults, new OptimizationLevelGuard(defaults));
        preferences.putString(MelvinorPreference.AGENT_NAI, "-1@" + global.getNaiDomain());
        ServiceDescriptor descriptor = StatisticsStoreTest.errorSink();
        Repositories repositories = new RepositoriesImpl(null, new DatabaseHelperHolder(context, new DataUsageDatabase(), descriptor), null, preferences);

        // the product the console offered earlier and a licence of it that ended yesterday
        long now = System.currentTimeMillis();
        ProductDao products = (ProductDao) repositories.getLabels();
        products.openDatabase();
        products.insertProduct("wifi", "Secure Wi-Fi", 1L, "", "", "", ProductCategory.SECURE_WIFI.toString(), now, now,
                ProductBillingMethod.GOOGLE_PLAY_STORE.name());
        LicenseDao licenses = (LicenseDao) repositories.getSearch();
        licenses.openDatabase();
        licenses.insertLicense("wifi", "wifi-month", "SINGLE_REGULAR", "P1M", "Month", "", "", "", "", "1", 100, true,
                now - 86400000L, 0L, now, now, "sku.month", ProductBillingMethod.GOOGLE_PLAY_STORE.name(), "", 0, 0L);

        PreloadClientRecord records = new PreloadClientRecord(context, null, preferences, new ControlMessageSender(), null, null);
        GoogleBillingProviderFactory providers = new GoogleBillingProviderFactory(context, descriptor, repositories, preferences,
                records, null, null, ProductCategory.SECURE_WIFI);
        final ProductManager manager = new ProductManagerFactory("wifi", descriptor, providers, repositories, preferences, null,
                records, defaults).getProductManager(ProductCategory.SECURE_WIFI);

        ProductSnapshot snapshot = ProductManagerTest.refreshOffMainThread(manager);
        // the store can't confirm the expired licence, so none is left
        assertTrue(snapshot.licenses.isEmpty());
        assertTrue("all licences expired", snapshot.loaded);
        assertFalse(preferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE));

        final List<BillingResponse> responses = new ArrayList<>();
        final List<List<ProductLicense>> loaded = new ArrayList<>();
        BillingCallback callback = new BillingCallback() {
            public void onSetupFailed() {}
            public void onConnectionChanged(boolean connected) {}
            public void onLicensesLoaded(BillingResponse response, List<ProductLicense> result) {
                responses.add(response);
                loaded.add(result);
            }
            public void onLicenseUpdated(ProductLicense license) {}
        };
        ProductLicense license = licenses.findByLicenseId("wifi-month");
        manager.purchaseLicense(snapshot.products.iterator().next(), license, null, 1, callback, 0L);
        assertEquals(Collections.singletonList(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), responses);
        assertNull(loaded.get(0));
        assertFalse(preferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE));
    }
}
