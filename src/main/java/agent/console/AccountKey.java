/*
 * Map key that treats two accounts as equal when their URLs are equal, whatever their other
 * fields. hashCode throws NullPointerException for a null account or a null URL.
 */
package agent.console;

import com.velledex.common.database.accounts.Account;

public class AccountKey {

    public Account account;

    public AccountKey(final Account account) {
        this.account = account;
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof AccountKey) {
            final AccountKey ak = (AccountKey) o;
            return ak.account.getUrl().equals(this.account.getUrl());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.account.getUrl().hashCode();
    }

    
}
