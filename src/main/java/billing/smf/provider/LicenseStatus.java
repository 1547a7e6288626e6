/*
 * Holds one license entry from SmfService.getLicenseList or getActiveLicenses: the option code, a
 * numeric active status and the expiry date string.
 */
package billing.smf.provider;

public class LicenseStatus {

    public String code;
    public int activeStatus;
    public String expiryDate;
    public LicenseStatus(String code, int activeStatus, String timestamp, String expiryDate) {
        this.code = code;
        this.activeStatus = activeStatus;
        this.expiryDate = expiryDate;
    }

    @Override
    public String toString() {
        return "code: " + code + " activeStatus: " + activeStatus + " expiryDate: " + expiryDate;
    }
}
