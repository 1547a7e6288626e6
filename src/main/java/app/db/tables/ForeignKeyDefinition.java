/*
 * Describes a foreign-key entry for a table's column list. It is built as a column definition of
 * type FOREIGN_KEY with no constraint text, and it carries the referenced table and column, which
 * toString combines with the column name.
 */
package app.db.tables;

import com.velledex.common.database.tables.ColumnDefinition;

import app.util.text.TextBuilders;

public class ForeignKeyDefinition extends ColumnDefinition {

    public final String referencedTable;
    public final String referencedColumn;

    public ForeignKeyDefinition(String name, String referencedTable, String referencedColumn) {
        super(name, DataType.FOREIGN_KEY, null);
        // Throws IllegalStateException, naming the stored type, if the superclass constructor did
        // not keep FOREIGN_KEY. A mis-typed entry therefore fails when it is built instead of
        // rendering a wrong clause.
        if (this.dataType != DataType.FOREIGN_KEY) {
            throw new IllegalStateException(TextBuilders.newStringBuilder("Invalid data type, type=").append(this.dataType.getType()).toString());
        }
        this.referencedTable = referencedTable;
        this.referencedColumn = referencedColumn;
        }

    // Renders e.g. "<type>(hash_id) references response_hash(_id)"
    @Override
    public String toString() {
        return TextBuilders.appendTwoBuilder(new StringBuilder().append(this.dataType.getType()).append("(").append(this.columnName).append(") references ").append(this.referencedTable).append("("), this.referencedColumn, ")");
    }
}
