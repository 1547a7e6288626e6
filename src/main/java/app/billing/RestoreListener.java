/*
 * Chains restorePurchases across an iterator of billing providers, passing itself to each provider
 * as the listener so every result returns here. The iterator is the only shared state: each step
 * consumes one provider, and the chain ends when a result holds an unexpired license or the
 * iterator runs out. The original listener is called exactly once per chain, either with a result
 * or with a disconnect.
 */
package app.billing;

import com.velledex.ProductLicense;
import com.velledex.common.billing.provider.BillingResponse;

import app.billing.product.BillingUpdateListener;
import app.billing.provider.BillingProvider;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of the remaining BillingProviders and calls restorePurchases on them in turn.
 * If a restore finishes without an active license and providers remain,
 * the next BillingProvider is tried, otherwise the result is passed back to the
 * original listener.
 */
public class RestoreListener implements BillingUpdateListener
{
    public final BillingUpdateListener listener;
    /**
     * Raw iterator whose elements are cast to BillingProvider, so any other element type throws
     * ClassCastException when reached.
     */
    public final Iterator remainingProviders;

    public RestoreListener(ProductManager productManager,
                           BillingUpdateListener listener,
                           Iterator remainingProviders)
    {
        this.listener = listener;
        this.remainingProviders = remainingProviders;
    }

    @Override
    public void onPurchasesUpdated(BillingResponse billingResponse, List<ProductLicense> licenses)
    {
        ProductManager.logger.warn("restorePurchases: onRestoreFinished");
        boolean noActiveLicenses = true;

        // An empty list counts as having no active license and moves the chain on to the next
        // provider.
        for (ProductLicense license : licenses)
        {
            if (!license.expired())
            {
                noActiveLicenses = false;
                // Forwards the whole list, expired licenses included, not only the first active
                // one.
                listener.onPurchasesUpdated(billingResponse, licenses);
                ProductManager.logger.warn("restorePurchases: active license restored: {}",
                        license.getBokuServiceId());
                break;
            }
        }
        if (noActiveLicenses)
        {
            if (remainingProviders.hasNext())
            {
                BillingProvider next = (BillingProvider) remainingProviders.next();
                ProductManager.logger.warn("restorePurchase: next BP: {}", next.getBillingMethod().name());
                // Passing this listener again means the next provider's result re-enters this
                // method, so the chain advances one provider per callback.
                next.restorePurchases(this);
            }
            else
            {
                ProductManager.logger.warn("restorePurchase: all BP finished. restorePurchaseCallerListener.onRestoreFinished()");
                // Forwards only the last provider's response and licenses, even if they are empty
                // or all expired; results from earlier providers are not merged.
                listener.onPurchasesUpdated(billingResponse, licenses);
            }
        }
    }

    @Override
    public void onDisconnected()
    {
        ProductManager.logger.warn("restorePurchases: onRestoreFailed");
        if (remainingProviders.hasNext())
        {
            BillingProvider next = (BillingProvider) remainingProviders.next();
            ProductManager.logger.warn("restorePurchase: next BP: {}", next.getBillingMethod().name());
            // A disconnect is treated like an empty result and the chain moves on; only after the
            // last provider does the caller see onDisconnected.
            next.restorePurchases(this);
        }
        else
        {
            ProductManager.logger.warn("restorePurchase: all BP failed. restorePurchaseCallerListener.onRestoreFailed()");
            listener.onDisconnected();
        }
    }
}
