/*
 * Turns the stored working_file_position text back into a long. A null or non-numeric value is
 * logged and read as 0, so reading resumes from the start of the working file.
 */
package app.cache.sqlstore;

import app.client.CursorReader;
import app.database.api.RowMapper;

import java.sql.SQLException;

/**
 * Maps the stored working file position to a number, 0 when it is not valid
 */
public class WorkingFilePositionMapper implements RowMapper<Long> {

    public WorkingFilePositionMapper(DomainBlacklistDao blacklistDao) {

    }

    @Override
    public Long mapRow(CursorReader rs) throws SQLException {
        String value = rs.getString(rs.getCursor().getColumnIndex("value"));
        long retval;
        try {
            // Long.valueOf throws NumberFormatException for a null string as well as for bad
            // digits, so both cases reach the fallback.
            retval = Long.valueOf(value);
        } catch (NumberFormatException e) {
            DomainBlacklistDao.log.error("Invalid value for working_file_position value=" + value);
            retval = 0L;
        }
        return retval;
    }
}
