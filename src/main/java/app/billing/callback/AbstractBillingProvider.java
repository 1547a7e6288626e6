/*
 * Gives Android billing providers a shared base. The constructor starts a dedicated handler thread
 * so billing results reach callbacks off the caller's thread, and it creates a resubscribe tracker
 * backed by the same preferences. Purchases go to the subclass's startPurchase together with the
 * activity field, which the creator of the provider must set beforehand. Resubscribe marks are
 * stored in and read from the tracker, while unsubscribe and server license queries defer to the
 * inherited logic.
 */
package app.billing.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.billing.services.ValroVoRetryServerIntentService;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.billing.ResubscribeTracker;
import app.billing.product.BillingCallback;
import app.billing.provider.QueryableBilling;
import app.cache.manager.PrivacyToggle;
import app.client.Repositories;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;
import app.preferences.Transformer;
import app.product.catalog.MmcClient;

import java.util.List;

import org.slf4j.Logger;

/**
 * Base for Android billing providers: delivers callbacks on a background handler
 * and tracks licenses marked for resubscribe.
 */
public abstract class AbstractBillingProvider extends QueryableBilling {
    /**
     * Shared logger, which other classes in this package also log through.
     */
    public static final Logger LOG2 = MoboLogger.INSTANCE.getLogger(AbstractBillingProvider.class.getSimpleName());
    public final PrivacyToggle tracker;
    public Context context;
    public Handler callbackHandler;
    /**
     * Passed to startPurchase by purchaseLicense. It stays null unless assigned from outside, as
     * the factory does right after construction.
     */
    public Activity activity;
    public ResubscribeTracker licenseManager;

    /**
     * Subclasses start the platform purchase flow here, and the last argument receives the timeout
     * given to purchaseLicense.
     */
    public abstract boolean startPurchase(Activity activity, ProductForClient product, ProductLicense existingLicense,
                                          String developerPayload, int requestCode, BillingCallback callback, long zero);

    public AbstractBillingProvider(Context context, ServiceDescriptor descriptor, Repositories licenseDataSource,
                                   PreferenceService preferences, MmcClient mmcProvider, ProductCategory category,
                                   PrivacyToggle tracker) {
        super(descriptor, licenseDataSource, preferences, mmcProvider, category);
        this.context = context;
        this.tracker = tracker;
        // The thread must be started before its looper is read, because getLooper only returns
        // once a started thread has prepared its looper.
        HandlerThread thread = new HandlerThread("handler thread");
        thread.start();
        callbackHandler = new Handler(thread.getLooper());
        licenseManager = new ResubscribeTracker(preferences);
    }

    @Override
    public void connect() {
        Class<?> cls;
        // only the first product category has a retry service
        switch (category.ordinal()) {
            case 0:
                cls = ValroVoRetryServerIntentService.class;
                break;
            default:
                // Any other category fails before an intent is built, so connect throws instead of
                // quietly starting nothing.
                throw new IllegalStateException("could not find class for category " + category.name());
        }
        Intent intent = new Intent(context, cls);
        // The helper receives the privacy toggle and the inherited paramProvider along with the
        // intent, and the trailing false is passed through unchanged.
        ServiceStarter.startServiceSafely(context, intent, tracker, paramProvider, false);

    }

    @Override
    public boolean purchaseLicense(ProductForClient product, ProductLicense existingLicense,
                                   String developerPayload, int requestCode, BillingCallback callback,
                                   long timeoutMs) {
        return startPurchase(activity, product, existingLicense, developerPayload, requestCode, callback, timeoutMs);
    }


    @Override
    public void addToResubscribeList(ProductLicense license) {
        licenseManager.markForResubscribe(license);
    }

    @Override
    public List<ProductLicense> unsubscribe(ProductLicense license) {
        // Delegates to the inherited method with null and false for its extra arguments.
        return unsubscribeLicense(license, null, false);
    }

    @Override
    public Boolean isResubscribePreferred(ProductLicense license) {
        return licenseManager.isMarkedForResubscribe(license);
    }

    @Override
    public List<ProductLicense> getLicensesFromServer(String boku_refresh_token) {
        // This only warns, and the inherited query still runs when preferences is null.
        if (preferences == null) {
            LOG2.warn("moboSharedPref is not set!!!");
        }

        return super.getLicensesFromServer(boku_refresh_token);
    }

    @Override
    public void onBillingResponse(final BillingCallback callback, final BillingResponse response,
                                  final Transformer<Void, List<ProductLicense>> listener) {

        // With no callback nothing is posted and the listener is never invoked.
        if (callback != null) {
            // Handler.post returns false when the handler's looper is exiting; the callback is
            // then dropped and only an error is logged.
            if (!callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener also runs on the handler thread, is given a null argument, and
                    // its output becomes the license list. Without a listener the list is null.
                    callback.onLicensesLoaded(response, listener != null ? listener.func(null) : null);
                }
            })) {
                LOG2.error("could not post purchase finished message");
            }
        }
    }
}
