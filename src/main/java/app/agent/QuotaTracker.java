package app.agent;

import java.sql.SQLException;

/**
 * Keeps a server-assigned quota that can be set, offset, read and flushed.
 */
public interface QuotaTracker {

    void setServerQuota(long value) throws SQLException;

    long offsetServerQuota(long offset) throws SQLException;

    long getServerQuotaRemaining() throws SQLException;

    void flush() throws SQLException;
}
