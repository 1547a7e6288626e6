/*
 * Result of SmfService.purchaseLicense; PurchaseRunnable copies transactionId into its Purchase
 * and parses expiration.date into the license's expiration.
 */
package billing.smf.provider;

public class PurchaseResult {

    public String transactionId;
    public Expiration expiration;
    public PurchaseResult(String transactionId, Expiration expiration) {
        this.transactionId = transactionId;
        this.expiration = expiration;
    }

    public static class Expiration {

        public String date;
        public Expiration (String date) {
            this.date = date;
        }
    }
}
