/*
 * Lazily builds a DomainBlacklistDao over the shared DatabaseHelperHolder on the first
 * getSchemaTable call and returns that instance afterwards, with the lock ensuring only one is
 * created.
 */
package app.client;

import app.cache.sqlstore.DomainBlacklistDao;

public class SchemaAccessor implements SchemaAccessorApi {

    public final Object lock = new Object();
    public final DatabaseHelperHolder holder;
    public SchemaTable schemaTable;

    public SchemaAccessor(DatabaseHelperHolder holder) {
        this.holder = holder;
    }

    @Override
    public SchemaTable getSchemaTable() {
        synchronized (lock) {
            if (this.schemaTable == null) {
                this.schemaTable = new DomainBlacklistDao(holder);
            }

            return this.schemaTable;
        }
    }
}
