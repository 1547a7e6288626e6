@file:JvmName("TextBuilders")
@file:JvmMultifileClass

package app.util.text

/**
 * The prefix and middle are joined into one SQL string and run on the database before the
 * add-column statement is built from tableName and columnName.
 */
fun logAndConcat(prefix: String, middle: String, database: app.cache.sqlstore.DataUsageDatabase, rowContext: app.database.api.RowContext, tableName: String, columnName: String): String {
    app.cache.sqlstore.DataUsageDatabase.executeUpgradeSql(database, rowContext, prefix + middle)
    return app.cache.sqlstore.DataUsageDatabase.addColumnStatement(tableName, columnName)
}
