/*
 * Builds an AccountFileStore over the shared DatabaseHelperHolder on the first getTable call and
 * returns that same instance afterwards; the lock lets concurrent first calls create only one.
 */
package app.client;

import app.cache.sqlstore.AccountFileStore;

public class DatabaseAccessorImpl implements DatabaseAccessor {

    public final Object lock = new Object();
    public final DatabaseHelperHolder holder;
    public Table table;

    public DatabaseAccessorImpl(DatabaseHelperHolder holder) {
        this.holder = holder;
    }

    @Override
    public Table getTable() {
        synchronized (lock) {
            if (table == null) {
                table = new AccountFileStore(holder);
            }
            return table;
        }
    }
}
