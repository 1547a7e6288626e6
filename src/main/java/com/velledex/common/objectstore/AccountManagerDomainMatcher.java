/*
 * Filters accounts by domain, by the OS login name and by the field checks inherited from the base
 * matcher. All three checks must pass. Any check left null is skipped.
 */
package com.velledex.common.objectstore;

import com.velledex.common.database.accounts.Account;

import app.http.headers.UrlMatcher;
import app.util.text.TextBuilders;

public class AccountManagerDomainMatcher extends ObjectManagerMatcher<Account> {
	private static final long serialVersionUID = 2785334946433080194L;
	private String _url;
	private String _loginUser;
	
	public AccountManagerDomainMatcher(String user, String url, String loginUser) {
		// The user is stored as a "_user" field check for the base matcher, not as a separate
		// field here.
		if (user != null) {
			_fields.put("_user", user);
		}
		_url = url;
		_loginUser = loginUser;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String url) {
		_url = url;
	}

	@Override
	public String toString() {
		return TextBuilders.newStringBuilder("url=").append(_url).toString();
	}

	@Override
	public final boolean match(Account account) {
		boolean match = true;

		if (_url != null) {
			if (!UrlMatcher.matchesDomain(_url, account.getUrl())) {
				match = false;
			}
		}
		if (_loginUser != null) {
			// This compares against the USERNAME environment variable, ignoring case. If that
			// variable is not set, getenv gives null and the account does not match.
			if (!_loginUser.equalsIgnoreCase(System.getenv("USERNAME"))) {
				match = false;
			}
		}
		try {
			// The base class runs the "_user" and other field checks. If it throws
			// NoSuchFieldException, the result keeps what the earlier checks decided.
			if (!super.match(account)) {
				match = false;
			}
		}
		catch (NoSuchFieldException ex) {
			// ignore
		}
		return match;
	}
}
