package app.account.match;

import static org.junit.Assert.assertSame;

import com.velledex.common.database.accounts.Account;

import app.network.LoopbackSetup;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A request URL is matched to the account of the same path and query, else of its closest parent path. */
@RunWith(RobolectricTestRunner.class)
public class AccountMatcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void requestMatchedToBestAccount() throws Exception {
        LoopbackSetup.loadBaseConfig(tmp);
        Account source = account("http://h.test/src/");
        Account root = account("http://h.test/");
        Account app = account("http://h.test/app/");
        Account page = account("http://h.test/app/page?x=1");
        Account other = account("http://h.test/app/page?x=2");
        List<Account> accounts = Arrays.asList(root, app, page, other);

        assertSame(page, AccountMatcher.findBestAccount(new URL("http://h.test/app/page?x=1"), source, accounts));
        assertSame(app, AccountMatcher.findBestAccount(new URL("http://h.test/app/sub/deep"), source, accounts));
        // The root account never wins as a parent; the source is kept.
        assertSame(source, AccountMatcher.findBestAccount(new URL("http://h.test/elsewhere/x"), source, accounts));
    }

    private static Account account(String url) throws Exception {
        Account account = new Account();
        account.setUrl(url);
        return account;
    }
}
