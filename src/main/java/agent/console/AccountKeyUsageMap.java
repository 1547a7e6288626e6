/*
 * Holds usage statistics per account in an unsynchronized HashMap. It is keyed by AccountKey, so
 * accounts that share a URL share one entry.
 */
package agent.console;

import com.velledex.agent.messaging.model.AccountUsageStat;

import java.util.HashMap;
import java.util.Map;

public class AccountKeyUsageMap {

    public final Map<AccountKey, AccountUsageStat> usageByAccount;

    public AccountKeyUsageMap() {
        this.usageByAccount = new HashMap<AccountKey, AccountUsageStat>();
    }
}
