package app.account.match;

import com.velledex.common.database.accounts.Account;

import app.account.config.AccountHelper;

public class DomainUser {
    public final String domain;
    public final String user;

    /**
     * Null or empty domain and user become empty strings; server and processor are not kept.
     */
    public DomainUser(String domain, String user, String server, Object processor) {
        if ((domain == null) || (domain.length() <= 0)) {
            this.domain = "";
        } else {
            this.domain = domain;
        }

        if ((user == null) || (user.length() <= 0)) {
            this.user = "";
        } else {
            this.user = user;
        }
    }

    /**
     * Splits both the account user and the entered value on a backslash into domain and user
     * before comparing them.
     */
    public static boolean matchesAccount(String domain, Account acct) {
        String user = acct.getUser();
        String acctDomain;
        String acctUser;
        int slash = "".length();

        if ((user == null) || (user.length() <= 0)) {
            acctDomain = "";
            acctUser = "";
        } else {
            // For example "corp\alice" gives domain "corp" and user "alice".
            slash = user.indexOf('\\');

            if (slash != -1) {
                // User may actually contain a domain part; if so, isolate the
                // fixed "user name" and domain values for comparison.
                if (slash < user.length()) {
                    acctUser = user.substring(slash + 1);
                } else {
                    acctUser = "";
                }

                acctDomain = user.substring(0, slash);
            } else {
                acctUser = user;
                acctDomain = "";
            }
        }

        if ((domain == null) || (domain.length() <= 0)) {
            domain = "";
            user = "";
        } else {
            slash = domain.indexOf('\\');

            if (slash != -1) {
                // Domain may actually contain a "user name" part; if so, isolate the
                // fixed domain and "user name" values for comparison.
                if (slash < domain.length()) {
                    user = domain.substring(slash + 1);
                } else {
                    user = "";
                }

                String tmp = domain.substring(0, slash);
                domain = tmp;
            } else {
                // without a separator the whole value is the user name
                user = domain;
                domain = "";
            }
        }

        // Domains are only compared when both sides have one, and then case-insensitively.
        if ((acctDomain.length() > 0)
            && (domain.length() > 0)
            && !domain.equalsIgnoreCase(acctDomain)) {
            return false;
        } else if ((acctUser.length() <= 0) && (user.length() <= 0)) {
            // both user names are empty
        } else if ((acctUser.length() > 0) && (user.length() <= 0)) {
            if (!AccountHelper.resolveAppConfig(acct).isUsernameIgnoreCase()) {
                boolean cs = user.equals(acctUser);

                if (!cs) {
                    return false;
                }
            } else {
                boolean cs = user.equalsIgnoreCase(acctUser);

                if (!cs) {
                    return false;
                }
            }
        } else if (!AccountHelper.resolveAppConfig(acct).isUsernameIgnoreCase()) {
            boolean cs = user.equals(acctUser);

            if (!cs) {
                // Entered username does not match the account's user name
                return false;
            }
        } else {
            boolean cs = user.equalsIgnoreCase(acctUser);

            if (!cs) {
                // Entered username does not match the account's user name
                return false;
            }
        }

        return true;
    }

    public String getDomain() {
        return domain;
    }
}
