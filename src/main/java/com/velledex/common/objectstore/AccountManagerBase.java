/*
 * Holds the account manager's name constant. The private constructor stops anyone creating an
 * instance.
 */
package com.velledex.common.objectstore;

public final class AccountManagerBase {
	private AccountManagerBase() {
	}

	public static final String NAME = "AccountManager";
}
