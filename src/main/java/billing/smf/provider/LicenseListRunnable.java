/*
 * Runnable wrapper that forwards the raw license list to service.mmcProvider.reportPurchase2 in
 * one call, so the report can run off the caller's thread.
 */
package billing.smf.provider;

import java.util.List;

/**
 * Reports the purchases to the MMC.
 */
public class LicenseListRunnable implements Runnable {

    public final SmfBillingProvider service;
    public final List licenses;

    public LicenseListRunnable(SmfBillingProvider service, List licenses) {
        this.service = service;
        this.licenses = licenses;
    }

    @Override
    public void run() {
        service.mmcProvider.reportPurchase2(licenses);
    }
}
