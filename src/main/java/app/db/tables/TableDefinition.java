/*
 * Holds one table's name and its ordered column definitions, and builds the create-table statement
 * once, in the constructor, from each column's toString. toString returns that statement.
 * getIndexes and getInitializations return null here; subclasses override them to supply extra
 * statements, so callers must treat null as none.
 */
package app.db.tables;

import com.velledex.common.database.tables.ColumnDefinition;

public class TableDefinition {

    private final String databaseCreationStatement;
    private final ColumnDefinition[] columnDefinitions;
    private final String tableName;

    public TableDefinition(String tableName, ColumnDefinition[] columnDefinitions) {
        this.tableName = tableName;
        this.columnDefinitions = columnDefinitions;
        StringBuilder sb = new StringBuilder("create table ");
        sb.append(tableName);
        sb.append("(");
        // Joins the columns with commas and no trailing comma: for columns rendering as a and b,
        // the result is "create table t(a,b);". An empty array gives "create table t();", and a
        // null array throws NullPointerException on length.
        for (int i = 0; i < columnDefinitions.length; i++) {
            sb.append(columnDefinitions[i].toString());
            if (i != columnDefinitions.length - 1) {
                sb.append(",");
            }
        }
        sb.append(");");
        this.databaseCreationStatement = sb.toString();
    }

    /**
     * Returns the array passed to the constructor, not a copy. Changing its elements afterwards
     * does not change the statement, which was already built.
     */
    public ColumnDefinition[] getColumnDefinitions() {
        return this.columnDefinitions;
        }

    public String getTableName() {
        return this.tableName;
    }

    @Override
    public String toString() {
        return this.databaseCreationStatement;
    }

    /**
     * Null, not an empty array, means no index statements; subclasses that return their own arrays
     * replace this.
     */
    public String[] getIndexes() {
        return null;
    }

    public String[] getInitializations() {
        return null;
    }
}
