/*
 * Declares the account lookup contract on top of EntityRepository. It covers lookups by domain,
 * URL, uid, a field and value pair or an AccountQuery, variants that also return reserved accounts
 * or templates, and three argument-free getters for particular accounts.
 */
package agent.accounts;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.NotFoundException;

import app.entity.EntityRepository;

import java.util.List;

public interface AccountManager extends EntityRepository<Account> {

    boolean backupAccounts();

    Account[] findAllByDomain(final String domain) throws ObjectManagerException;

    Account[] findAllByUrl(final String url) throws ObjectManagerException;

    List<Account> findAllEnabled() throws ObjectManagerException;

    List<Account> findAllIncludingReserved() throws ObjectManagerException;

    /**
     * The domain, URL and query lookups return arrays, while the enabled, reserved and template
     * lookups return lists, so callers must handle both shapes.
     */
    Account[] findBy(final String value, final AccountQuery query, final Boolean enabled) throws ObjectManagerException;

    List<Account> getAllIncludingTemplates() throws ObjectManagerException;

    Account getBy(final String field, final String value) throws ObjectManagerException, NotFoundException;

    Account getByUid(final int uid) throws ObjectManagerException, NotFoundException;

    Account getByUidIncludingReserved(final int uid) throws ObjectManagerException, NotFoundException;

    Account getInternalUrlAccount();

    Account getNonMobolizedAccount() throws NotFoundException;

    Account getSyncPendingAccount();
}
