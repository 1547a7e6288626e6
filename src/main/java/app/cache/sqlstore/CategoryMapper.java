package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

/**
 * Row mapper implemenation that maps from a cursor
 * to a String (category)
 */
public class CategoryMapper implements RowMapper<String> {

    /**
     * The DAO argument is not used; this reads the "category" column of a blacklist row.
     */
    public CategoryMapper(DomainBlacklistDao blacklistDatabase) {

    }

    @Override
    public String mapRow(CursorReader rs) throws SQLException {
        return rs.getString(rs.getCursor().getColumnIndex("category"));
    }
}
