/*
 * getInstance builds the shared holder on its first call, under the class lock; the account it
 * carries starts as null.
 */
package app.account.match;

import com.velledex.common.database.accounts.Account;

public class AccountHolder {
    public static AccountHolder instance;

    public static synchronized AccountHolder getInstance() {
        if (AccountHolder.instance == null) {
            AccountHolder.instance = new AccountHolder();
        }

        return AccountHolder.instance;
    }

    public Account account = null;
}
