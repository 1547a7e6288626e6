/*
 * Adapts the SMF billing provider to the secure Wi-Fi category: it starts the retry service on
 * connect, routes billing results to callbacks, and reports unrecoverable authorization errors as
 * failed purchases. The constructor starts a dedicated HandlerThread. Every callback from
 * onBillingResponse is posted to that thread's looper, so callbacks run on that thread and not on
 * the caller's. getLicenses2 may start a preload service before delegating to the superclass.
 * syncLicenses returns false without doing any work.
 */
package app.valrovo.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.melvinor.welviza.preload.wifisecurity.PreloadServiceIntentService;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.billing.services.ValroVoRetryServerIntentService;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.smf.SmfWrappedException;
import com.velledex.common.billing.utilities.smf.SmfUtils;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.SmfContract;
import com.evdaro.ms.smf.exceptions.UnrecoverableAuthException;

import app.account.ServiceDescriptor;
import app.billing.product.BillingCallback;
import app.billing.product.ServiceValidationListener;
import app.cache.manager.PrivacyToggle;
import app.client.Repositories;
import app.events.EventTracker;
import app.lifecycle.ServiceStarter;
import app.preferences.PreferenceService;
import app.preferences.Transformer;
import app.product.catalog.MmcClient;
import billing.smf.provider.SmfBillingProvider;
import billing.smf.provider.SmfService;

import java.util.List;

import org.slf4j.Logger;

/**
 * Purchase handler for ValroVo.
 */
public class ValroVoPurchaseHandler extends SmfBillingProvider {
    /**
     * Bound to the looper of the thread started in the constructor; work posted here runs on that
     * thread in posting order.
     */
    public Handler handler;
    public Context context;
    public Logger logger2 = MoboLogger.INSTANCE.getLogger(ValroVoPurchaseHandler.class.getSimpleName());

    public PrivacyToggle store;

    /**
     * Constructs a new SMF purchase handler.
     **/
    public ValroVoPurchaseHandler(Context context,
                                     ServiceDescriptor accountService,
                                     Repositories repositories,
                                     PreferenceService preferences,
                                     MmcClient stitchClient,
                                     ProductCategory category,
                                     PrivacyToggle store,
                                     SmfService service,
                                     EventTracker eventTracker,
                                     ProductBillingMethod method) {
        super(context.getPackageName(), accountService, repositories, preferences, stitchClient,
                category, service, eventTracker, method);
        this.context = context;
        this.store = store;
        // The thread is started before its looper is requested, because getLooper needs a running
        // thread. Nothing in this class quits it.
        HandlerThread thread = new HandlerThread("handler thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void connect() {
        Context context = this.context;
        Intent intent;
        // Only SECURE_WIFI maps to a service class; any other category throws instead of
        // connecting.
        switch (category) {
            case SECURE_WIFI:
                intent = new Intent(context, ValroVoRetryServerIntentService.class);
                break;
            default:
                throw new IllegalStateException("could not find class for category "
                        + category.name());
        }
        ServiceStarter.startServiceSafely(this.context, intent, this.store, this.paramProvider,
                false);
    }

    @Override
    public void onBillingResponse(final BillingCallback callback, final BillingResponse response,
                                  final Transformer<Void, List<ProductLicense>> licensesTransformer) {
        // With no callback there is nobody to notify, so the response is dropped before its system
        // code is parsed.
        if (callback == null) {
            return;
        }

        com.velledex.common.billing.utilities.smf.SmfSystemCode errorCode
                = SmfUtils.parseSystemCode(response.getSystemCode());

        logger2.debug("errorSystemCode: " + errorCode);

        // An unauthorized response passes the inherited accountActive value to onConnectionChanged
        // instead of delivering licenses.
        if (errorCode == com.velledex.common.billing.utilities.smf.SmfSystemCode.NOT_AUTHORIZED_FOR_PURCHASES) {
            logger2.warn("Not authorized to purchase");

            // Handler.post returns false when the looper is exiting. In that case the message is
            // lost and only an error is logged.
            if (!handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectionChanged(accountActive);
                }
            })) {
                logger2.error("could not post purchase finished message");
            }
        } else {
            if (!handler.post(new Runnable() {
                @Override
                public void run() {
                    // The transformer runs on the handler thread when the message is processed,
                    // not when the response arrives. Without a transformer the callback receives a
                    // null list.
                    List<ProductLicense> valroVo = null;
                    if (licensesTransformer != null) {
                        valroVo = licensesTransformer.func(null);
                    }
                    callback.onLicensesLoaded(response, valroVo);
                }
            })) {
                logger2.error("could not post purchase finished message");
            }
        }
    }

    @Override
    public boolean syncLicenses(List<ProductLicense> ownedProducts) {
        return false;
    }

    @Override
    public List<ProductLicense> getLicenses2(String userViewId, boolean isRetailerSpecific,
                                             ServiceValidationListener listener) {

        // While CLEANED_SERVICE_PLANS is false, every call starts the preload service again. The
        // license fetch below runs either way.
        if(!preferences.getBoolean(MelvinorPreference.CLEANED_SERVICE_PLANS)){
            logger2.warn("Need service plan cleaning");
            Intent intent = new Intent(context, PreloadServiceIntentService.class);
            ServiceStarter.startServiceSafely(context, intent, this.store, this.paramProvider, false);
        }
        logger2.warn("SOC: getLicense2");
        return super.getLicenses2(userViewId, isRetailerSpecific, listener);
    }

    /**
     * Reports an unrecoverable SMF authorization error as a failed purchase of the default license.
     */
    @Override
    public void handleWrappedError(ProductLicense currentLicense, SmfWrappedException e) {
        // Other inner exceptions, and auth errors that have no error response, are not reported.
        if (e.getInnerException() instanceof UnrecoverableAuthException) {
            UnrecoverableAuthException ex = (UnrecoverableAuthException) e.getInnerException();
            SmfContract.Responses.ErrorResponse errorResponse = ex.getErrorResponse();
            if (errorResponse != null) {
                SmfContract.Responses.ErrorResponse.Error error =
                        errorResponse.getErrors().get(0);
                int smfErrorCode = error.getCode();
                String message = error.getMessage();
                // An error code of 0 is replaced with the client-not-authorized billing value. For
                // example, code 0 with message m becomes reportPurchaseFailed(defaultLicense, that
                // value, m), while any nonzero code is passed through unchanged.
                if (smfErrorCode != 0) {
                    reportPurchaseFailed(defaultLicense, smfErrorCode, message);
                } else {
                    reportPurchaseFailed(defaultLicense,
                            BillingResponse.BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED.getValue(), message);
                }
            }
        }
    }
}
