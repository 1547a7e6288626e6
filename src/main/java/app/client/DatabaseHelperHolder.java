/*
 * Carries the context, schema definition and account config needed to build a DatabaseOpenHelper,
 * which getHelper creates on first request and then reuses, so every caller of getHelper on one
 * holder receives the same helper.
 */
package app.client;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import app.account.ServiceDescriptor;
import app.cache.sqlstore.SqlDatabaseDefinition;

public class DatabaseHelperHolder {

    public final Context context;
    public final SqlDatabaseDefinition schema;
    public final ServiceDescriptor accountConfig;
    /**
     * Guards openHelper; the field is only read or set inside getHelper while this lock is held.
     */
    public final Object lock = new Object();
    public SQLiteOpenHelper openHelper;

    public DatabaseHelperHolder(Context context, SqlDatabaseDefinition schema, ServiceDescriptor
            accountConfig) {
        this.context = context;
        this.schema = schema;
        this.accountConfig = accountConfig;
    }

    /**
     * The one open helper of this database, made on first use.
     */
    public SQLiteOpenHelper getHelper() {
        synchronized (lock) {
            if (openHelper == null) {
                openHelper = new DatabaseOpenHelper(context, schema, accountConfig);
            }
            return openHelper;
        }
    }
}
