/*
 * Names the reserved accounts, whose uid is their ordinal (SYNC_PENDING is 0 and INTERNAL_URL is
 * 3), so reordering the constants changes their uids.
 */
package com.velledex.manager.servers;

public enum ReservedAccount {
	SYNC_PENDING,
	CONN_TESTER,
	NON_MOBOLIZED,
	INTERNAL_URL,
	;

    public static final String FAKE_SUBDOMAIN = ".b0gush0stnam3.acmeproxy.example";

	public static final String NON_MOBO_ACCOUNT_NAME = "Non-Accelerated";

	public int getUid() { return this.ordinal(); }


}
