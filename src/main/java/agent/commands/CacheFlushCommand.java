package agent.commands;

import com.velledex.agent.messaging.model.AccountCacheFlushRequest;
import com.velledex.agent.messaging.model.CacheFlushUrl;
import com.velledex.agent.messaging.model.UrlExpiration;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.NotFoundException;

import app.preferences.PreferenceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CacheFlushCommand extends AbstractTaskDelegate {
	public List<AccountCacheFlushRequest> requests;

	@Override
	public String execute(String agentGuid, PreferenceService preferences) throws ObjectManagerException {
		
		List<Account> accounts = ((AccountStore) taskHost).
				getAllAccountsIncludingTemplates();

		for (AccountCacheFlushRequest request : requests) {
			Account account = null;

			for (Account a : accounts) {
				if (a.getServerOid() == request.getAccountServerOid()) {
					account = a;
					break;
				}
			}

			// skip requests whose account is not found.
			if (account == null) {
				continue;
			}

			if (account.isAccountTemplate()) {
				// If the given account is a template account, flush any urls
				// in any accounts belonging to the template.
				int uid = account.getUid();
				ArrayList<Account> childAccounts = new ArrayList<Account>();
				for (Account a : accounts) {

					try {
						if (a.getTemplateUid() != uid)
							continue;
					} catch (NotFoundException ignored) {
						continue;
					}

					childAccounts.add(a);
				}

				for (Account a : childAccounts) {
					flushAccount(a, request);
				}
			} else {
				// flush accounts url.
				flushAccount(account, request);
			}
		}
		
		return null;
	}

	@Override
	public void configure(Map<String, Object> commandConfig) {
		String accountCacheFlushRequestString = (String) commandConfig.get("FLUSH_CACHE_ACCOUNT");
		requests = settingsReader.getList(accountCacheFlushRequestString, AccountCacheFlushRequest.class);
	}

	public final void flushAccount(Account account, AccountCacheFlushRequest flushRequest) {

		for (CacheFlushUrl c : flushRequest.getCacheUrls()) {

			UrlExpiration urlExpiration = c.getUrlExpiration();
			String pattern = urlExpiration.getUrlPattern();

			// skip patterns that are not valid regular expressions.
			try {
				Pattern.compile(pattern);
			} catch (PatternSyntaxException pse) {
				continue;
			}

			this.accountCache.flushPattern(account, pattern);
		}
	}
}
