/*
 * Holds the accounts evaluateServerAuth has already seen; additions to the HashSet lock on the set
 * itself.
 */
package app.account.match;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class AccountRegistry {
    public static final Logger LOG =
        MoboLogger.INSTANCE.getLogger(AccountRegistry.class.getName());
    public final Set<Account> registry = new HashSet<>();
}
