/*
 * Plain holder for an account type and subtype, with public fields and bean-style accessors;
 * validate() accepts any values, including null.
 */
package com.velledex.common.config;

public class MoboAccountInfo implements MoboConfigBase {
	public String accountType;
	public String accountSubType;

	public MoboAccountInfo() {
	}
	public MoboAccountInfo(String type, String subType) {
		accountType = type;
		accountSubType = subType;
	}
	
	public String getAccountSubType() {
		return accountSubType;
	}
	
	public String getAccountType() {
		return accountType;
	}

	public void setAccountSubType(String accountSubType) {
		this.accountSubType = accountSubType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	@Override
	public String toString() {
		// Null fields print as "null", e.g. type "a" with no subtype gives "AccountType: a
		// subType: null".
		return new StringBuilder("AccountType: ").append(accountType).append(" subType: ").append(accountSubType).toString();
	}

	@Override
	public void validate() throws IllegalArgumentException {
	}
}
