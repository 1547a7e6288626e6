package billing.smf.provider;

import java.util.List;

/**
 * Hands the license list to the agent.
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
        service.agent.setLicenses(licenses);
    }
}
