/*
 * Decides whether an account fits a query made of URL, host and port, app type, OS login, user,
 * enabled and usage-based filters, plus uid and template field checks run by the base matcher. The
 * constructors chain into the nine-argument form. Most of them set the template check to FALSE, so
 * templates are left out unless a caller passes accountTemplate itself. match resolves the
 * account's AppConfig once and applies each set filter in turn. A null filter is skipped.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import app.account.config.AccountHelper;
import app.http.headers.UrlMatcher;
import agent.accounts.AccountQuery;

import java.net.MalformedURLException;
import java.net.URL;

public class AccountManagerMatcher extends ObjectManagerMatcher<Account> {
	private static final long serialVersionUID = 3764133457927986236L;

	private boolean _includeSubPaths = true;
	/**
	 * Reserved uids are left out unless this is set, and match returns false for them before any
	 * other check runs, including the base field checks.
	 */
	private boolean _includeReservedAccounts = false;
	private Boolean _enabled = null;
	private Boolean _usageBasedAccount = null;
	private String _appType;
	private String _url;
	private String _host;
	private Integer _port;
	private String _loginUser;
	private String _user;

	public AccountManagerMatcher() {
	}

	public AccountManagerMatcher(Integer uid, String user, String url, boolean includeSubPaths,
			AccountQuery accountQuery, String appType, String loginUser, Boolean accountTemplate, Boolean enabled) {
		if (uid != null) {
			_fields.put("_uid", uid);
		}
		if (accountTemplate != null) {
			_fields.put("_isAccountTemplate", accountTemplate);
		}
		_appType = appType;
		 _url = url;
		_includeSubPaths = includeSubPaths;
		// The AccountQuery text is used as the host and its code as the port. A null query turns
		// host matching off.
		_host = accountQuery == null ? null : accountQuery.text;
		_port = accountQuery == null ? null : accountQuery.code;
		_loginUser = loginUser;
		_user = user;
		_enabled = enabled;
	}

	public AccountManagerMatcher(Integer uid, String user, String url, boolean includeSubPaths,
			AccountQuery accountQuery, String appType, String loginUser, Boolean accountTemplate) {
		this(uid, user, url, includeSubPaths, accountQuery, appType, loginUser, accountTemplate, null);
	}
	
	public AccountManagerMatcher(Integer uid, String user, String url, boolean includeSubPaths,
			AccountQuery accountQuery, String appType) {
		this(uid, user, url, includeSubPaths, accountQuery, appType, null, Boolean.FALSE, null);
	}
	
	public AccountManagerMatcher(Integer uid, String user, String url, AccountQuery accountQuery, String appType) {
		this(uid, user, url, true, accountQuery, appType);
	}

	public AccountManagerMatcher(Integer uid, String user, String url, AccountQuery accountQuery, String appType,
			String loginUser) {
		this(uid, user, url, accountQuery, appType, loginUser, null);
	}

	public AccountManagerMatcher(Integer uid, String user, String url, AccountQuery accountQuery, String appType,
			String loginUser, Boolean enabled) {
		this(uid, user, url, true, accountQuery, appType, loginUser, Boolean.FALSE, enabled);
	}
	
	public AccountManagerMatcher(String loginUser) {
		this(null, null, null, true, null, null, loginUser, Boolean.FALSE, null);
	}

	public AccountManagerMatcher(int uid) {
		// This goes through the five- and six-argument forms, so it gets includeSubPaths true and
		// the template check FALSE.
		this(uid, null, null, null, null);
	}

	public AccountManagerMatcher(String targetRef, Integer port) {
		this(null, null, null, new AccountQuery(targetRef, port), null);
	}

	public String getAppType() {
		return _appType;
	}

	public String getUrl() {
		return _url;
	}

	public Boolean getUsageBasedAccount() {
		return _usageBasedAccount;
	}

	public boolean isIncludeReservedAccounts() {
		return _includeReservedAccounts;
	}

	public boolean isIncludeSubPaths() {
		return _includeSubPaths;
	}

	public void setAppType(String appType) {
		_appType = appType;
	}

	public void setIncludeReservedAccounts(boolean includeReservedAccounts) {
		_includeReservedAccounts = includeReservedAccounts;
	}

	public void setIncludeSubPaths(boolean includeSubPaths) {
		_includeSubPaths = includeSubPaths;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public void setUsageBasedAccount(Boolean usageBasedAccount) {
		_usageBasedAccount = usageBasedAccount;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(_fields.toString()).append(",url=").append(_url).toString();
	}

	@Override
	public final boolean match(Account account) {
		boolean match = true;
		// This return skips super.match, so a reserved account is rejected even when its field
		// checks would pass.
		if (!_includeReservedAccounts && AccountHelper.isReservedUid(account.getUid())) {
			return false;
		}
		else {
			AppConfig appConfig = AccountHelper.resolveAppConfig(account);
			if (_usageBasedAccount != null) {
				if (account.isUsageBasedAccount() != _usageBasedAccount.booleanValue()) {
					match = false;
				}
			}
			// URL and host filters ignore accounts whose stored URL is a regex, so such accounts
			// pass these checks.
			if (_url != null && !account.isUrlRegEx()) {
				// With sub-paths on, the query URL may be a relative path under the account URL or
				// one of its aliases. With sub-paths off, compareUrls does a stricter comparison.
				// Both follow the AppConfig case setting.
				if (_includeSubPaths) {
					if (!UrlMatcher.isAllowedRelativeUrl(account.getUrl(), account.getSiteAliasesPatterns(), _url,
							appConfig.isUrlIgnoreCase())) {
						match = false;
					}
				}
				else {
					if (!UrlMatcher.compareUrls(account.getUrl(), account.getSiteAliasesPatterns(), _url,
							appConfig.isUrlIgnoreCase(), true, false)) {
						match = false;
					}
				}
			}
			if (_host != null && !account.isUrlRegEx()) {
				if (!UrlMatcher.matchesHost(account.getUrl(), account.getSiteAliasesPatterns(), _host, _port)) {
					match = false;
				}
			}
			// This fallback runs after the usage-based, URL and host checks. A subdomain hit sets
			// match back to true even if any of those checks failed, but the checks below can
			// still clear it. For example, with baseHost "example.com", the host
			// "mail.example.com" matches through ".example.com", while "badexample.com" does not,
			// because of the required dot.
			if (!match) {
				if (_host != null && !account.isUrlRegEx() && appConfig.getIncludeSubdomains()) {
					String baseHost = UrlMatcher.getBaseDomain(_host).toLowerCase();
					try {
						URL url = new URL(account.getUrl());
						if (url.getHost().toLowerCase().equals(baseHost)
								|| url.getHost().toLowerCase().endsWith("." + baseHost)) {
							match = true;
						}
					}
					catch (MalformedURLException ex) {
						// ignore
					}
				}
			}
			if (_appType != null) {
				try {
					// If the account has no stored app type, the name of its resolved AppConfig is
					// compared instead.
					match = match && account.getAppType().equals(_appType);
				}
				catch (NotFoundException ex) {
					match = match && appConfig.getName().equals(_appType);
				}
			}
			if (_loginUser != null) {
				if (!_loginUser.equalsIgnoreCase(System.getenv("USERNAME"))) {
					match = false;
				}
			}
			if (_user != null) {
				if (!AccountHelper.matchesUser(appConfig, account, _user)) {
					match = false;
				}
			}
			if (_enabled != null) {
				// An account whose enabled value is null passes this filter either way.
				if (account.isEnabled() != null && account.isEnabled().booleanValue() != _enabled.booleanValue()) {
					match = false;
				}
			}

		}
		try {
			// The base class checks the "_uid" and "_isAccountTemplate" fields. A
			// NoSuchFieldException is swallowed, so the result keeps the outcome of the checks
			// above.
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
