/*
 * Collects per-account usage statistics and a list of statistic results in unsynchronized
 * collections. The map is keyed by Account itself, so entries follow Account's own equality rather
 * than the URL rule of AccountKey.
 */
package agent.console;

import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.manager.statistics.StatisticResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountUsageReport {

    public final Map<Account, AccountUsageStat> usageByAccount;

    public final List<StatisticResult> results;

    public AccountUsageReport() {
        this.usageByAccount = new HashMap<Account, AccountUsageStat>();
        this.results = new ArrayList<StatisticResult>();
    }
}
