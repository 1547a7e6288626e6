/*
 * Creates an AccountManager for a given name, possibly throwing IOException.
 */
package com.velledex.common.objectstore;

import agent.accounts.AccountManager;

import java.io.IOException;

public interface AccountStoreFactory {
   AccountManager create(String name) throws IOException;
}
