package app.billing.callback;

/**
 * Logs the outcome of a consume call for one product and does not retry on failure.
 */
public final class ConsumeCallback {
    public final String productId;

    public final void handleConsumeResponse(f.a.a.a.f_2 result, String token) {
        String productId = this.productId;
        int responseCode = result.a;

        // A nonzero code is only logged, so the product stays unconsumed until something calls
        // consume again.
        if (responseCode != 0) {
            GooglePlayBillingProvider.log2.error("consume() could not consume product {} responseCode: {} , try again later", productId, responseCode);
            return;
        }

        GooglePlayBillingProvider.log2.warn("consume() consumption successful.");
    }

    public ConsumeCallback(String productId) {
        this.productId = productId;
    }
}
