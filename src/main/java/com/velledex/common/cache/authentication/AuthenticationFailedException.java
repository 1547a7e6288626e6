/*
 * Carries the account whose login failed and two flags set by the thrower: whether authentication
 * goes to a server, and whether that server is up. The four constructors differ only in the
 * message and cause they pass to Exception. Each stores the same three values, and the getters
 * return them unchanged.
 */
package com.velledex.common.cache.authentication;

import com.velledex.common.database.accounts.Account;

/**
 * An exception signifying that an account login failed.
 */
public class AuthenticationFailedException extends Exception
{
	/**
	 * Checked when an instance is deserialized, so changing it makes previously serialized
	 * instances unreadable.
	 */
	private static final long serialVersionUID = -653597522563971313L;

	private final Account _acct;
	private final boolean _authenticateToServer;
	private final boolean _isServerUp;

    public AuthenticationFailedException(
        Account acct,
        boolean authCanToServer,
        boolean isServerUp)
	{
		super();

		_acct = acct;
		// The authCanToServer argument becomes the value later returned by
		// getAuthenticateToServer.
		_authenticateToServer = authCanToServer;
		_isServerUp = isServerUp;
	}

    public AuthenticationFailedException(
        String msg,
        Account acct,
        boolean authCanToServer,
        boolean isServerUp)
	{
		super(msg);

		_acct = acct;
		_authenticateToServer = authCanToServer;
		_isServerUp = isServerUp;
	}

    public AuthenticationFailedException(
        String msg,
        Throwable rootCause,
        Account acct,
        boolean authCanToServer,
        boolean isServerUp)
	{
		super(msg, rootCause);

		_acct = acct;
		_authenticateToServer = authCanToServer;
		_isServerUp = isServerUp;
	}

    public AuthenticationFailedException(
        Throwable rootCause,
        Account acct,
        boolean authCanToServer,
        boolean isServerUp)
	{
		super(rootCause);

		_acct = acct;
		_authenticateToServer = authCanToServer;
		_isServerUp = isServerUp;
	}

	public final Account getAccount()
	{
		return _acct;
	}

	public boolean getAuthenticateToServer()
	{
		return _authenticateToServer;
	}

	public boolean isServerUp()
	{
		return _isServerUp;
	}
}
