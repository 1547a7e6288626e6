package com.velledex.common.database.tables;

/**
 * One column of an SQLite table definition; toString gives the clause used in "create table".
 */
public class ColumnDefinition {

    public enum DataType {
        INTEGER("integer"),
        TEXT("text"),
        REAL("real"),
        FOREIGN_KEY("foreign key");

        private final String type;

        DataType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    public final String columnName;
    public final DataType dataType;
    public final String extra;

    public ColumnDefinition(String columnName, DataType dataType, String extra) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.extra = extra;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(columnName).append(' ').append(dataType.getType());
        if (extra != null) {
            sb.append(' ').append(extra);
        }
        return sb.toString();
    }
}
