package app.common.auth.base.data.match.rules;

import com.velledex.common.database.accounts.Account;

import app.http.headers.UrlMatcher;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Which accounts sign in with the same credentials, so a changed password is written to each.
 */
public final class CredentialRules {

    private CredentialRules() {
    }

    /**
     * True when other is signed in by the same user (ignoring case) on a site of the same base
     * domain as act. An account without a user or a readable URL shares nothing.
     */
    public static boolean sharesCredentials(Account act, Account other, String user, String passwd) {
        if (user == null || other.getUser() == null || !user.equalsIgnoreCase(other.getUser())) {
            return false;
        }
        String domain = baseDomain(act);
        return domain != null && domain.equalsIgnoreCase(baseDomain(other));
    }

    private static String baseDomain(Account account) {
        try {
            return account.getUrl() == null ? null : UrlMatcher.getBaseDomain(new URL(account.getUrl()).getHost());
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
