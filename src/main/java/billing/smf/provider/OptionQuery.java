/*
 * Result of SmfService.checkEligibility: the order id, the list of option codes, and one
 * OptionDetail giving the option's name and its active and auto-renew flags.
 */
package billing.smf.provider;

import java.util.List;

public class OptionQuery {

    public String orderId;
    public List<String> options;
    public OptionDetail details;

    public OptionQuery(String orderId, List<String> options, OptionDetail optionDetail) {
        this.orderId = orderId;
        this.options= options;
        this.details = optionDetail;
    }

    public static class OptionDetail {

        public String name;
        public boolean active;
        public boolean autoRenew;

        public OptionDetail(String name, boolean active, boolean autoRenew) {
            this.name = name;
            this.active = active;
            this.autoRenew = autoRenew;
        }
    }
}
