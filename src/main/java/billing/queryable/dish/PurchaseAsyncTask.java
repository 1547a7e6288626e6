/*
 * Performs a purchase as a Runnable. It forces a fresh subscriber validation, adds a subscription
 * for the license's service id, sets the license expiry and clears its cancelled date. It then
 * passes a Purchase to the provider to update and sync the license. When the add fails with the
 * conflict error code, an existing subscription is accepted instead, provided its status query
 * says it is active. An inactive subscriber gets a not-authorized result, and add failures other
 * than a conflict get an error result.
 */
package billing.queryable.dish;

import com.velledex.ProductLicense;
import com.velledex.common.billing.communications.Purchase;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.billing.provider.dish.VasErrorResponseException;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionStatusResponseJsonFields;
import com.velledex.oauth.TokenFailedException;

import app.billing.product.BillingCallback;
import app.preferences.StringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

public class PurchaseAsyncTask implements Runnable {
  public final DishBilling provider;
  public final BillingCallback callback;
  public final ProductLicense license;
  public final boolean forceRefresh;

  public PurchaseAsyncTask(DishBilling provider, BillingCallback callback, ProductLicense purchasedLicense, boolean refresh) {
    this.provider = provider;
    this.callback = callback;
    this.license = purchasedLicense;
    forceRefresh = refresh;
  }

  @Override
  public void run() {
    boolean success = true;
    // Captured before any network call, so the recorded purchase time is when the task started,
    // not when the service replied.
    long purchaseTime = System.currentTimeMillis();

    DlpBillingClient client = provider.dishClient;
    //this function will make the proper validation calls (check cache, etc...)
    boolean isActive = client.isSubscriberActive(true);
    // true forces validation whatever the cache's age. A failed validation counts as inactive and
    // leads to the not-authorized result.
    if (isActive) {
      Purchase purchase = new Purchase();
      VasSubscriptionResponseJsonFields subResponse = null;
      try {
        subResponse = client.addSubscription(license.getBokuServiceId());
        try {
          // A non-zero dev expiration overrides the date from the service reply; zero means the
          // reply's expiration date is used.
          long devExpMillis = provider.getDevExpirationMillis();
          if (devExpMillis != 0) {
            DishBilling.log3.warn("DLP purchaseAsync: using dev option minutesToExpire: {}", devExpMillis);
            license.setLicenseExpirationDate(devExpMillis, true);
          } else {
            long subDate = subResponse.getExpirationDateMillis();
            license.setLicenseExpirationDate(subDate, true);
          }
          license.setCancelledDate(0);
        } catch (ParseException ex) {
          DishBilling.log3.error("On addResponse, DLP failed to parse subscription exp date: {}", ex.getMessage());
          callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
          return;
        }
        license.setCancelledDate(0);
        // The service's purchase id becomes the purchase token. The conflict path never assigns
        // it, because no new subscription was created there.
        purchase.token = subResponse.purchaseId;
        purchase.id = license.getLicenseId();
        DishBilling.log3.warn("DLP purchaseAsync: setToken purchaseId: {} setId: {}", purchase.token, purchase.id);
      } catch (VasErrorResponseException e) {
        String exceptionCode = e.getErrorResponse().error.code;

        VasResponseParser.logger.warn("checking for existing or conflict error response code: {}", exceptionCode);
        // CONFLICT_ERROR_CODE is matched against the reply's error code. On a match the existing
        // subscription's status is queried, and its expiration is applied only when it is active.
        if (StringUtils.matches(VasResponseParser.CONFLICT_ERROR_CODE, exceptionCode)) {
          try {
            VasSubscriptionStatusResponseJsonFields subscriptionStatusResponse = client.getSubscriptionStatus(license.getBokuServiceId());
            if (subscriptionStatusResponse.isSubscriptionActive()) {
              try {
                long devExpMillis = provider.getDevExpirationMillis();
                if (devExpMillis != 0) {
                  DishBilling.log3.warn("DLP purchaseAsync: using dev option minutesToExpire: {}", devExpMillis);
                  license.setLicenseExpirationDate(devExpMillis, true);
                } else {
                  long subDate = subscriptionStatusResponse.getExpirationDateMillis();
                  license.setLicenseExpirationDate(subDate, true);
                }
                license.setCancelledDate(0);
              } catch (ParseException ex) {
                success = false;
                DishBilling.log3.error("On VasErrorResponseException, DLP failed to parse subscription exp date: {}", ex.getMessage());
              }
            } else {
              success = false;
            }
          } catch (VasErrorResponseException | TokenFailedException | URISyntaxException | ParseException
              | IOException e2) {
            success = false;
            DishBilling.log3.error("DLP purchaseAsync exception: duplicate or existing subscription, failed to get subscription status: {}",
                e2.getMessage());
            callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
          }
        } else {
          DishBilling.log3.error("DLP purchaseAsync exception: " + e.getMessage());
          callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
          success = false;
        }
      } catch (TokenFailedException | URISyntaxException | ParseException | IOException e) {
        success = false;
        callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
      }
      // success stays true only on the normal add path and on the active-conflict path, and only
      // then is the license synced.
      if (success) {
        purchase.purchaseTime = purchaseTime;
        provider.updateAndSyncLicenseAfterPurchase(purchase, license, callback, true, -1, null);
      }
    } else {
      callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED, null);
    }
  }
}
