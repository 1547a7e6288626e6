/*
 * Result of SmfService.addOption: the option code plus start and expiration date strings.
 * AddOptionRunnable counts the call a success only when code equals the requested service id.
 */
package billing.smf.provider;

import app.util.text.TextBuilders;

public class SocOrderResult {

    public String code;
    public String startDate;
    public String expirationDate;

    public SocOrderResult(String code, String startDate, String expirationDate) {
        this.code = code;
        this.startDate = startDate;
        this.expirationDate = expirationDate;

    }

    @Override
    public String toString() {
        return TextBuilders.newStringBuilder(" code: ").append(code)
                .append(" startDate: ").append(startDate)
                .append(" expirationDate: ").append(expirationDate)
                .toString();
    }
}
