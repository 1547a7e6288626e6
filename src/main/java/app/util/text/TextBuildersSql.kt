@file:JvmName("TextBuilders")
@file:JvmMultifileClass

package app.util.text

/**
 * The prefix and middle are joined into one SQL string and run on the database before the
 * add-column statement is built from is1 and is2.
 */
fun logAndConcat(prefix: String, middle: String, database: app.cache.sqlstore.DataUsageDatabase, rowContext: app.database.api.RowContext, is1: String, is2: String): String {
    app.cache.sqlstore.DataUsageDatabase.executeUpgradeSql(database, rowContext, prefix + middle)
    return app.cache.sqlstore.DataUsageDatabase.addColumnStatement(is1, is2)
}
