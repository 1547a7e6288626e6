/*
 * Reports a service that could not be validated, with its name, price and error code.
 */
package app.billing.product;

public interface ServiceValidationListener {
    void unableToValidateService(String name, String price, String errCode);
}
