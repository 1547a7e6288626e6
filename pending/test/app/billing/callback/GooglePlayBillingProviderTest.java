package app.billing.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.utilities.ProductCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.billing.product.BillingCallback;
import app.client.Repositories;
import app.di.SharedPreferencesStore;
import app.preferences.DefaultPreferenceService;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;

/**
 * Google Play billing without the Play Store: the client never connects, and a purchase ends
 * "billing unavailable" with no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {

    @Test
    public void withoutThePlayStoreThePurchaseEndsBillingUnavailable() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceResolver defaults = new PreferenceResolver();
        PreferenceService preferences = new DefaultPreferenceService(
                new SharedPreferencesStore(PreferenceManager.getDefaultSharedPreferences(context)), defaults, new OptimizationLevelGuard(defaults));
        Repositories repositories = (Repositories) Proxy.newProxyInstance(Repositories.class.getClassLoader(),
                new Class<?>[]{Repositories.class}, (proxy, method, args) -> null);
        GooglePlayBillingProvider provider = new GooglePlayBillingProvider(context, null, repositories, preferences, null,
                ProductCategory.SECURE_WIFI, null);

        provider.setPurchaseListener(null);
        ShadowLooper.idleMainLooper();
        assertFalse(provider.serviceConnected);

        final List<BillingResponse> responses = new ArrayList<>();
        final List<List<ProductLicense>> licenses = new ArrayList<>();
        BillingCallback callback = new BillingCallback() {
            public void onSetupFailed() {}
            public void onConnectionChanged(boolean connected) {}
            public void onLicensesLoaded(BillingResponse response, List<ProductLicense> loaded) {
                responses.add(response);
                licenses.add(loaded);
            }
            public void onLicenseUpdated(ProductLicense license) {}
        };
        ProductLicense license = new ProductLicense(0L);
        license.setLicenseType(LicenseType.SUBSCRIPTION);
        assertFalse(provider.startPurchase(null, null, license, null, 1, callback, 0L));
        assertEquals(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, responses.get(0));
        assertEquals(null, licenses.get(0));
    }
}
