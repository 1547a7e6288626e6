/*
 * Defines the account_sorted_file_list table: an autoincrement id plus account id, lookup key,
 * file size and file timestamp, all required. It also supplies three create-index statements,
 * keyed on acct_uid alone and on acct_uid paired with file_timestamp or with lookup_key.
 */
package app.db.tables.core;

import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.common.database.tables.ColumnDefinition.DataType;

import app.db.tables.TableDefinition;

public class AccountSortedFileListTable extends TableDefinition {

    /**
     * The statements name the table literally, so they must change together with the name passed
     * to the constructor. Each one needs the table to exist, so it runs after the create
     * statement.
     */
    public static final String[] indexStatements = new String[]{
            "create index idx_account_sorted_file_list_acct_uid on account_sorted_file_list(acct_uid)",
            "create index idx_account_sorted_file_list_acct_uid_file_timestamp on account_sorted_file_list(acct_uid,file_timestamp)",
            "create index idx_account_sorted_file_list_acct_uid_lookup_key on account_sorted_file_list(acct_uid,lookup_key)"};

    public AccountSortedFileListTable() {
        super("account_sorted_file_list", new ColumnDefinition[]{
                new ColumnDefinition("id", DataType.INTEGER, "primary key autoincrement"),
                new ColumnDefinition("acct_uid", DataType.INTEGER, "not null"),
                new ColumnDefinition("lookup_key", DataType.TEXT, "not null"),
                new ColumnDefinition("file_size", DataType.INTEGER, "not null"),
                new ColumnDefinition("file_timestamp", DataType.INTEGER, "not null")});
    }

    /**
     * Returns the shared static array itself, so every instance hands out the same array and a
     * caller that writes into it affects all of them.
     */
    @Override
    public String[] getIndexes() {
        return indexStatements;
    }
}
