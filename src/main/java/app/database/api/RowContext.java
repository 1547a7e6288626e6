/*
 * Declares the storage operations: raw SQL execution, inserts and updates built from QueryParams,
 * deletes by where clause, queries that map rows through RowMapper or pass them to RowFilter, and
 * transactions. Every method can throw SQLException.
 */
package app.database.api;

import app.client.Transactional;

import java.sql.SQLException;
import java.util.List;

/**
 * The storage API the DAOs work through; SqliteDatabase implements it over SQLiteDatabase.
 */
public interface RowContext {

    int delete(String table, String whereClause, String[] whereValues) throws SQLException;

    void runInTransaction(Transactional transactional) throws SQLException;

    <T> T queryOne(String sql, RowMapper<T> rowMapper) throws SQLException;

    void execSql(String sql) throws SQLException;

    long insert(String table, QueryParams params) throws SQLException;

    <T> List<T> queryList(String sql, String[] selectionArgs, RowMapper<T> rowMapper, boolean logCursor) throws SQLException;

    /**
     * Takes the SELECT parts separately and returns nothing, so the caller sees results only
     * through rowFilter.
     */
    void queryWithCallback(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy, String limit, RowFilter rowFilter, boolean logCursor) throws SQLException;

    <T> T queryFirst(String sql, String[] selectionArgs, RowMapper<T> rowMapper, boolean logCursor) throws SQLException;

    int update(String table, QueryParams params, String whereClause, String[] whereValues) throws SQLException;
}
