package app.billing;

/**
 * Names the billing method in use: the stored choice, else the configured default.
 */
public interface BillingMethodSource {
    String getBillingMethod();
}
