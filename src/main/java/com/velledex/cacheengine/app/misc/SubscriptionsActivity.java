/*
 * Shows a subscribe or unsubscribe dialog for the SECURE_WIFI product license, chosen by the
 * "action" value. onCreate injects dependencies, reads action, fromUI and hasClickedAction from
 * the saved Bundle or the intent, and obtains the product manager. onResume then loads licenses
 * from the database and opens the matching dialog, or finishes if a dialog is already showing or
 * an action was clicked. Billing results arrive in onLicensesLoaded, which updates the license
 * preferences, shows a toast and finishes. The unsubscribe button runs onUnsubscribeClicked, which
 * retries by reopening the dialog on failure.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.logging.MoboLogger;

import app.account.ServiceDescriptor;
import app.billing.ProductManager;
import app.billing.ProductManagerFactory;
import app.billing.product.BillingCallback;
import app.billing.product.BillingSetupListener;
import app.account.match.AccountMatcher;
import app.preferences.PreferenceService;
import app.di.AppSubcomponent;
import app.di.MelvinorSettings;
import app.di.SubscriptionText;
import app.core.ui.settings.listeners.ActionCallbacks;
import app.core.ui.settings.listeners.SubscriptionCallbacks;
import app.cache.resources.DrawableIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.preferences.StringUtils;
import app.lifecycle.NotificationOverlayManager;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SubscriptionsActivity extends AppCompatActivity implements BillingCallback, BillingSetupListener {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SubscriptionsActivity.class.getSimpleName());
    /**
     * These keys are shared by the createIntent extras and the saved-instance Bundle, so onCreate
     * reads either source with the same lookups.
     */
    private static final String ACTION = "action";
    private static final String FROM_UI = "fromUI";
    private static final String HAS_CLICKED_ACTION = "hasClickedAction";

    /**
     * When false, returnToCaller starts the navigator's handler class before finishing. When true,
     * it only finishes.
     */
    public boolean fromUi;
    public String action;
    /**
     * Set once the user presses unsubscribe and persisted across recreation, so a later onResume
     * finishes instead of showing a dialog again.
     */
    public boolean hasClickedAction = false;
    public ProductManager subscriptionManager;

    /**
     * The premium dialog currently on screen; onResume, onBackPressed and onUnsubscribeClicked
     * check or dismiss it.
     */
    public Dialog dialog;

    /**
     * onCreate throws if action is empty. onResume only acts on "subscribe" or "unsubscribe".
     */
    public static Intent createIntent(Context context, String action, boolean fromUI) {
        Intent intent = new Intent(context, SubscriptionsActivity.class);
        intent.putExtra(ACTION, action);
        intent.putExtra(FROM_UI, fromUI);
        return intent;
    }

    @Inject
    public ProductManagerFactory subscriptionProvider;

    @Inject
    public PreferenceService preferences;

    @Inject
    public MelvinorSettings dialogDataFactory;

    @Inject
    public ServiceDescriptor navigator;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBillingSetupFinished(BillingResponse billingResponse) {
        // Only a successful setup clears shutdown. Any other response leaves the flag as
        // it was.
        if(billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_OK){
            subscriptionManager.shutdown = false;
        }
        logger.warn("Billing: setup finished, we may need to delay showing UPGRADE button here");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fade in on open, matching the fade that finish() applies on close.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent()).injectSubscriptionsActivity(this);

        // Restore data from the savedInstanceState if available, else from intent
        Intent intent = getIntent();
        // Saved state wins outright: after recreation the intent extras are never read, even for
        // keys missing from the saved Bundle.
        Bundle data = savedInstanceState;
        if (data == null && intent != null) {
            data = intent.getExtras();
        }

        // If we have the argument "action", override its current value
        if (data != null) {
            action = data.getString(ACTION);
        } else {
            action = null;
        }
        // This throws rather than finishing, so the activity cannot start without an action extra.
        if (StringUtils.isEmpty(action)) {
            throw new IllegalStateException("action is empty");
        }

        // Both flags default to false when there is no Bundle or the key is absent.
        fromUi = data != null && data.getBoolean(FROM_UI, false);

        hasClickedAction = data != null && data.getBoolean(HAS_CLICKED_ACTION, false);

        setContentView(LayoutRes.subscriptions_activity);

        // Either getter can return null, so each bar is checked before hiding.
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // subscriptionProvider is only set by the injection call at the start of onCreate, so this
        // must stay after it.
        subscriptionManager = subscriptionProvider.getOrCreateProductManager(ProductCategory.SECURE_WIFI, true);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This re-reads the keys onCreate already took from the same Bundle. A missing key gives
        // null or false here, with no intent fallback.
        if (savedInstanceState == null) {
            return;
        }
        action = savedInstanceState.getString(ACTION);
        fromUi = savedInstanceState.getBoolean(FROM_UI);
        hasClickedAction = savedInstanceState.getBoolean(HAS_CLICKED_ACTION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three values are saved so that a recreated activity keeps its action, and
        // hasClickedAction stops onResume from reopening a dialog after an unsubscribe click.
        outState.putString(ACTION, action);
        outState.putBoolean(FROM_UI, fromUi);
        outState.putBoolean(HAS_CLICKED_ACTION, hasClickedAction);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming while the dialog is still visible, or after an unsubscribe click, takes the
        // finish branch. For example, coming back after pressing unsubscribe (hasClickedAction
        // true) closes the activity at once.
        if ((dialog == null || !dialog.isShowing()) && !hasClickedAction) {
            // Passes this activity, which implements both billing listener interfaces, to the
            // manager before licenses are loaded.
            subscriptionManager.forwardToProviders(this);
            List<ProductLicense> licenses = subscriptionManager.loadLicensesFromDatabase();
            ProductLicense productLicense = null;
            // Only the first license is used and any others are ignored. onUnsubscribeClicked
            // instead requires exactly one.
            if (licenses!= null && !licenses.isEmpty()) {
                logger.warn("SubscriptionsActivity productLicense: {}", licenses.size());
                productLicense = licenses.get(0);
            }

            if (productLicense != null) {
                // Handle Subscribe action
                if ("subscribe".equals(action)) {
                    // If the license passed to us hasn't expired and hasn't been cancelled, we shouldn't purchase
                    if (!productLicense.expired() && (productLicense.getCancelledDate() == 0)) {
                        logger.warn("Billing: attempting to repurchase license that is not expired and not cancelled.");
                        // Reuses the billing-result handler, so an active license is treated like
                        // an already-owned purchase: LICENSE_ACTIVE is set, cancelled licenses are
                        // cleared, a toast appears, and returnToCaller and finish run.
                        this.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
                    } else {
                        logger.warn("SubscriptionActivity for: {}", productLicense.getBokuServiceId());
                        showSubscribeDialog(productLicense);
                    }
                } else if ("unsubscribe".equals(action)) {
                    showUnsubscribeDialog(productLicense);
                }
            } else {
                // The activity is not finished here; only the error dialog is shown over it.
                logger.error("SubscriptionsActivity: product license not found.");
                NotificationOverlayManager.showErrorDialog(this, this.getString(SetupWizardStrings.subscription_license_not_found_title), this.getString(SetupWizardStrings.subscription_license_not_found_message), android.R.string.ok, true);
            }
        } else {
            finish();
        }
    }


    /**
     * Shows the dialog offering the subscription purchase for the given license
     */
    private void showSubscribeDialog(final ProductLicense productLicense) {
        // Common config variables
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = config.getBillingConfig();
        BrandingConfig branding = config.getBrandingConfig();
        // Nothing catches this, so a missing billing config ends onResume with an exception.
        if (billingConfig == null) {
            throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName() + ".showSubscribeDialog() billingConfig is NULL");
        }

        // Customize UI
        String buttonColor = StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride()) ? branding.getButtonEnabledBackgroundColorHex() : billingConfig.getSubscribeButtonColorHexOverride();
        // Both colors switch on whether the background override is empty. With no override, both
        // come from the branding enabled-button colors.
        String buttonTextColor = StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride()) ? branding.getButtonEnabledTextColorHex() : billingConfig.getSubscribeButtonTextColorHexOverride();
        // true selects the subscribe wording; showUnsubscribeDialog passes false.
        SubscriptionText text = dialogDataFactory.buildSubscriptionText(productLicense, true);
        logger.warn("show subscription dialog");
        // Color.parseColor throws IllegalArgumentException for an unparseable hex string. The
        // returned dialog is kept in the field so onResume and onBackPressed can see it.
        this.dialog = AccountMatcher.showPremiumDialog(this, text.title, text.message, DrawableIds.secure_wifi, text.subscribeButtonText,
                Color.parseColor(buttonColor), Color.parseColor(buttonTextColor), this.getString(android.R.string.cancel), null,
    new SubscriptionCallbacks(this));

    }

    /**
     * Dismisses the dialog and marks the action as clicked, then unsubscribes only when the
     * database holds exactly one license that is neither expired nor cancelled. On any failure it
     * toasts and reopens the unsubscribe dialog.
     */
    private void onUnsubscribeClicked(final ProductLicense productLicense) {
        logger.warn("onUnsubscribeClicked");
        if (dialog != null) {
            dialog.dismiss();
        }
        // Set before the attempt, so a resume from this point on finishes instead of opening
        // another dialog.
        hasClickedAction = true;
        ProductManager.logger.info("Billing: unsubscribePremiumFeature");
        List<ProductLicense> licenses = subscriptionManager.loadLicensesFromDatabase();
        boolean unsubscribed = false;
        // Only a single, still active license can be unsubscribed
        if (licenses != null && licenses.size() == 1) {
            ProductLicense license = licenses.get(0);
            if (!license.expired() && license.getCancelledDate() == 0) {
                ProductManager.logger.warn("Billing: attempting to unsubscribe: {}", license.getBokuServiceId());
                List<ProductLicense> unsubscribedLicenses = subscriptionManager.unsubscribeLicense(license);
                if (unsubscribedLicenses != null && unsubscribedLicenses.size() > 0) {
                    unsubscribed = true;
                }
            } else {
                ProductManager.logger.warn("Billing: attempting to unsubscribe a license that is already expired or cancelled.");
            }
        } else {
            ProductManager.logger.error("Billing: ProductLicense count in DB !=1 ");
        }
        // For example, zero or two stored licenses, one already cancelled, or an empty unsubscribe
        // result all leave this false. The dialog is then rebuilt for the license passed in, not
        // the one read from the database.
        if (!unsubscribed) {
            NotificationOverlayManager.showToast(this, getString(SetupWizardStrings.subscription_license_not_found_message), Toast.LENGTH_LONG);
            showUnsubscribeDialog(productLicense);
        }
        // Set on every path, whether the unsubscribe succeeded or not.
        preferences.putBoolean(MelvinorPreference.FORCE_UPDATE_LICENSE, true);
    }

    /**
     * Reports RESULT_OK, restores the handler screen when not launched from the UI, and always
     * finishes.
     */
    public final void returnToCaller() {
        setResult(Activity.RESULT_OK);
        if (!this.fromUi) {
            Intent main = new Intent(this, navigator.getHandlerClass());
            // CLEAR_TOP removes the activities above an existing handler instance, so the user
            // lands back on it rather than on a new copy above this one.
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(main);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so Back with no visible dialog does nothing and the
        // activity stays open.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Uses the branding disabled-button colors. In the callbacks below, subscribePremium only
     * closes the dialog and the activity, while cancelSubscription runs the unsubscribe.
     */
    public final void showUnsubscribeDialog(final ProductLicense productLicense) {
        // Common config variables
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = config.getBillingConfig();
        BrandingConfig branding = config.getBrandingConfig();
        if (billingConfig == null) {
            throw new IllegalStateException("HelpActivity.onUnsubscribePrefClicked() billingConfig is NULL");
        }

        // Customize UI
        SubscriptionText text = dialogDataFactory.buildSubscriptionText(productLicense, false);

        dialog = AccountMatcher.showPremiumDialog(this,
                text.title, text.message, DrawableIds.secure_wifi,
                text.unsubscribeButtonText,
                Color.parseColor(branding.getButtonDisabledBackgroundColorHex()), Color.parseColor(branding.getButtonDisabledTextColorHex()), text.negativeButtonText,
                null,
                new ActionCallbacks() {
                    @Override
                    public void subscribePremium() {
                        dialog.dismiss();
                        SubscriptionsActivity.this.finish();

                    }

                    @Override
                    public void cancelSubscription() {
                        onUnsubscribeClicked(productLicense);
                    }

                    @Override
                    public void onDismissed() {

                    }
                }
        );
    }

    @Override
    public void finish() {
        // The transition is set after super.finish so every finish path, including those in
        // onResume and the billing callbacks, closes with a fade.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * This and the two following listener methods only log. They change no state and close
     * nothing.
     */
    @Override
    public void onConnectionChanged(boolean b) {
        logger.warn("Billing: Subscription not authorized to purchase");
    }

    @Override
    public void onLicenseUpdated(ProductLicense productLicense) {
        logger.warn("Billing: Subscription timed out: {}", productLicense.getLicenseId());
    }

    @Override
    public void onLicensesLoaded(BillingResponse billingResponse, List<ProductLicense> products) {
        // ALREADY_OWNED and OK both mark the license active, clear the cancelled set and return to
        // the caller. ITEM_UNAVAILABLE only toasts. Other responses are just logged.
        switch (billingResponse) {
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                logger.warn("Billing: sub activity: already owned: ");
                preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
                preferences.putStringSet(MelvinorPreference.CANCELLED_LICENSES, Collections.<String>emptySet());
                NotificationOverlayManager.showToast(this, this.getString(SetupWizardStrings.already_subscribed), Toast.LENGTH_LONG);
                returnToCaller();
                break;
            case BILLING_RESPONSE_RESULT_OK:
                logger.warn("Billing: sub activity: purchase finished: ");
                preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, true);
                preferences.putStringSet(MelvinorPreference.CANCELLED_LICENSES, Collections.<String>emptySet());
                NotificationOverlayManager.showToast(this, getString(SetupWizardStrings.subscription_success), Toast.LENGTH_LONG);
                returnToCaller();
                break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                NotificationOverlayManager.showToast(this, getString(SetupWizardStrings.subscription_license_not_found_message), Toast.LENGTH_LONG);
                break;
            default:
                    logger.warn("Billing: On Purchase finished: {}", billingResponse);
                    break;
            }
        // Runs for every response, even after returnToCaller has already finished, so any billing
        // result closes the activity.
        finish();
    }

    @Override
    public void onSetupFailed() {
        logger.warn("Billing: Subscription provider sync issue");
    }
}
