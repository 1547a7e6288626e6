package app.cache.sqlstore;

import org.apache.commons.lang3.mutable.MutableInt;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.client.AccessPointStore;
import app.client.CursorReader;
import app.client.DatabaseHelperHolder;
import app.client.Batch;
import app.client.Transactional;
import app.database.api.QueryParams;
import app.database.api.RowMapper;
import app.db.tables.stats.NetworkAccessPointTable;
import org.apache.commons.lang3.StringUtils;
import usage.stats.ProductRecord;

/**
 * Data access for the network_access_point table; each row becomes a ProductRecord whose bytes
 * field holds the row _id.
 */
public class NetworkAccessPointDao extends BaseDao implements AccessPointStore, Batch {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(NetworkAccessPointDao.class.getName());
    /**
     * Column names in table definition order; every SELECT here lists them explicitly, so the
     * mapper only sees columns the table defines.
     */
    public final String[] columns;

    public NetworkAccessPointDao(DatabaseHelperHolder databaseHelperHolder) {
        super(databaseHelperHolder);

        // Collect the column names of NetworkAccessPointTable
        List<String> columnsList = new LinkedList<String>();
        for (ColumnDefinition columnDefinition : NetworkAccessPointTable.buildColumns()) {
            columnsList.add(columnDefinition.columnName);
        }
        columns = columnsList.toArray(new String[]{});
    }

    /**
     * Returns the existing type 'A' row for this bssid/ssid pair, or inserts one and returns a
     * record carrying only the new id. With both null, returns an empty record and touches
     * nothing.
     */
    public ProductRecord findOrCreateAccessPoint(String bssid, String ssid, String moreInfo) throws SQLException {
        LOG.warn("findOrCreateAccessPoint bssid={}, ssid={}", bssid, ssid);
        ProductRecord accessPoint = new ProductRecord();

        if ((bssid == null) && (ssid == null)) {
            return accessPoint;  // ap not yet found
        }
        // Build query string
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ")
                .append(StringUtils.join(columns, ", "))
                .append(" FROM ").append("network_access_point");
        sb.append(" WHERE ap_type='A' ");
        sb.append(" AND network_access_point_id = ?")
                .append(" AND network_id = ?");
        String _query = sb.toString();
        // A null bssid or ssid is stored and matched as the literal text "null", so lookups and
        // inserts for a missing one hit the same row.
        bssid = (bssid == null) ? "null" : bssid;
        ssid = (ssid == null) ? "null" : ssid;
        List<ProductRecord> accessPoints =
                database.queryList(_query,
                        new String[]{bssid, ssid},
                        new NetworkAccessPointMapper(),
                        false);
        // If we have accessPoint, use the first (warn on duplicates).
        if (accessPoints.size() > 0) {
            // Duplicates are tolerated: the first row returned wins and the rest are only logged.
            if (accessPoints.size() > 1) {
                LOG.warn("findOrCreateAccessPoint - found more than 1 entry for bssid={}, ssid={}", bssid, ssid);
            }
            accessPoint = accessPoints.get(0);
        }

        // If we don't have accessPoint, then create new one, then return it.
        else {
            // New rows start with a 0.0/0.0 location until updateGpsLocation sets a real one.
            Double latitude = 0.0;
            Double longitude = 0.0;
            QueryParams queryParams = new QueryParams();
            queryParams.types.put("ap_type", String.class);
            queryParams.values.put("ap_type", "A");
            queryParams.types.put("network_access_point_id", String.class);
            queryParams.values.put("network_access_point_id", bssid);
            queryParams.types.put("network_id", String.class);
            queryParams.values.put("network_id", ssid);
            queryParams.types.put("cell_type", String.class);
            // cell_type is left null for type 'A' rows.
            queryParams.values.put("cell_type", null);
            queryParams.types.put("latitude", Double.class);
            queryParams.values.put("latitude", latitude);
            queryParams.types.put("longitude", Double.class);
            queryParams.values.put("longitude", longitude);
            queryParams.types.put("more_info_client", String.class);
            queryParams.values.put("more_info_client", moreInfo);
            // Both post flags start at 0, which makes the new row show up in findPendingPosts.
            queryParams.types.put("posted_to_mmc", Integer.class);
            queryParams.values.put("posted_to_mmc", 0);
            queryParams.types.put("attempt_post_to_mmc_date", Integer.class);
            queryParams.values.put("attempt_post_to_mmc_date", 0);
            queryParams.types.put("create_date", Long.class);
            queryParams.values.put("create_date", System.currentTimeMillis());
            // The id from insert becomes the record's bytes, which the mark methods use as the _id
            // key.
            long id = database.insert("network_access_point", queryParams);
            accessPoint.bytes = id;
            LOG.warn("findOrCreateAccessPoint Created new id={}, bssid={}, ssid={}", id, bssid, ssid);
        }
        return accessPoint;
    }

    /**
     * Mark all accessPoints as attempted
     * Sets attempt_post_to_mmc_date of the given access points to the given time, in one transaction.
     *
     * @param accessPoints list of accessPoints
     * @param time         the time to store
     * @return number of records updated
     */
    public int markAllAttempted(final List<ProductRecord> accessPoints, final long time) throws SQLException {
        if (accessPoints.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();

        Transactional transactional = new Transactional() {
            @Override
            public void run() throws SQLException {
                // Runtime failures are rethrown as SQLException so the transaction sees a checked
                // failure from run.
                for (ProductRecord accessPoint : accessPoints) {
                    try {
                        count.add(markAttemptPostToMmcDate(NetworkAccessPointDao.this, accessPoint, time));
                    } catch (RuntimeException e) {
                        throw new SQLException(e);
                    }
                }
            }
        };
        // Do the work.
        database.runInTransaction(transactional);
        // The count is only complete once runInTransaction has returned; it sums the rows updated
        // per record.
        return count.intValue();
    }

    /**
     * Sets attempt_post_to_mmc_date on the row whose _id equals ap.bytes and returns the rows
     * changed, 0 if the row is gone.
     */
    public static int markAttemptPostToMmcDate(NetworkAccessPointDao dao, ProductRecord ap, long time) throws SQLException {
        QueryParams queryParams = new QueryParams();
        queryParams.types.put("attempt_post_to_mmc_date", Long.class);
        queryParams.values.put("attempt_post_to_mmc_date", time);
        return dao.database.update("network_access_point",
                queryParams,
                "_id=?",
                new String[]{String.valueOf(ap.bytes)}
        );
    }

    /**
     * Mark all accessPoints as Posted
     * Sets posted_to_mmc of the given access points to the given time, in one transaction.
     *
     * @param accessPoints list of accessPoints
     * @param time         the time to store
     * @return number of records updated
     */
    public int markAllPosted(final List<ProductRecord> accessPoints, final long time) throws SQLException {
        if (accessPoints.size() == 0) {
            return 0;
        }
        final MutableInt count = new MutableInt();

        Transactional transactional = new Transactional() {
            @Override
            public void run() throws SQLException {
                for (ProductRecord accessPoint : accessPoints) {
                    try {
                        count.add(markPostedToMmc(NetworkAccessPointDao.this, accessPoint, time));
                    } catch (RuntimeException e) {
                        throw new SQLException(e);
                    }
                }
            }
        };
        // Do the work.
        database.runInTransaction(transactional);
        return count.intValue();
    }

    /**
     * Pending means never posted and never attempted: both columns are still 0. Any nonzero stamp
     * drops the row from this list.
     */
    public List<ProductRecord> findPendingPosts() throws SQLException {
        // Get all pending posts.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ")
                .append(StringUtils.join(columns, ", "))
                .append(" FROM ").append("network_access_point");
        sb.append(" WHERE posted_to_mmc=0 ");
        sb.append(" AND attempt_post_to_mmc_date=0");
        String _query = sb.toString();
        LOG.debug("selectAllToPostToMmc: sql='" + _query);

        return database.queryList(_query,
                null,
                new NetworkAccessPointMapper(),
                false);

    }

    /**
     * Storing a new location also resets both post flags to 0, so the row is queued for posting
     * again.
     */
    public void updateGpsLocation(long id, Double latitude, Double longitude, String wifiInfo) throws SQLException {
        int nRows;
        try {
            QueryParams queryParams = new QueryParams();
            queryParams.types.put("latitude", Double.class);
            queryParams.values.put("latitude", latitude);
            queryParams.types.put("longitude", Double.class);
            queryParams.values.put("longitude", longitude);
            queryParams.types.put("more_info_client", String.class);
            queryParams.values.put("more_info_client", wifiInfo);
            queryParams.types.put("posted_to_mmc", Integer.class);
            queryParams.values.put("posted_to_mmc", 0);
            queryParams.types.put("attempt_post_to_mmc_date", Integer.class);
            queryParams.values.put("attempt_post_to_mmc_date", 0);
            nRows = database.update("network_access_point",
                    queryParams,
                    "_id = ?",
                    new String[]{String.valueOf(id)}
            );
            LOG.warn("updateGpsLocation: id={}, latitude={}, longitude={}, wifiInfo={}",
                    id, latitude, longitude, wifiInfo);
        } catch (Throwable e) {
            LOG.error("Database error", e);
            throw new SQLException(e);
        }
        // A missing id is not an error; it is only logged.
        if (nRows == 0) {
            LOG.warn("No NetworkAccessPoint found to update, id=" + id);
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("NetworkAccessPoint Record updated: " + id);
        }
    }

    /**
     * Resets both post flags on every row (no WHERE clause), so all rows become pending again.
     */
    public void clearPostedToMmc() throws SQLException {
        try {
            QueryParams queryParams = new QueryParams();
            queryParams.types.put("posted_to_mmc", Integer.class);
            queryParams.values.put("posted_to_mmc", 0);
            queryParams.types.put("attempt_post_to_mmc_date", Integer.class);
            queryParams.values.put("attempt_post_to_mmc_date", 0);
            int nRows = database.update("network_access_point",
                    queryParams,
                    null,
                    null
            );
            LOG.warn("clearPostedToMMC: rows={}", nRows);

        } catch (Throwable e) {
            LOG.error("Database error", e);
            throw new SQLException(e);
        }

    }

    /**
     * Returns an empty ProductRecord when no row has this _id, never null.
     */
    public ProductRecord findById(long networkAccessPointId) throws SQLException {
        ProductRecord accessPoint = new ProductRecord();

        // Build query string
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ")
                .append(StringUtils.join(columns, ", "))
                .append(" FROM ").append("network_access_point");
        sb.append(" WHERE _id=?");
        String _query = sb.toString();
        String _networkAccessPoint = String.valueOf(networkAccessPointId);
        List<ProductRecord> dbAps =
                database.queryList(_query,
                        new String[]{_networkAccessPoint},
                        new NetworkAccessPointMapper(),
                        false);
        // If we have accessPoint, use the first (warn on duplicates).
        if (dbAps.size() > 0) {
            if (dbAps.size() > 1) {
                LOG.warn("findById - found more than 1 entry for id={}", _networkAccessPoint);
            }
            accessPoint = dbAps.get(0);
        }
        return accessPoint;
    }

    /**
     * Writes the given time into posted_to_mmc; any nonzero value takes the row out of
     * findPendingPosts.
     */
    public static int markPostedToMmc(NetworkAccessPointDao dao, ProductRecord ap, long time) throws SQLException {
        QueryParams queryParams = new QueryParams();
        queryParams.types.put("posted_to_mmc", Long.class);
        queryParams.values.put("posted_to_mmc", time);
        return dao.database.update("network_access_point",
                queryParams,
                "_id=?",
                new String[]{String.valueOf(ap.bytes)}
        );
    }

    /**
     * Maps a row by column name, so a column missing from the cursor leaves its field at the
     * default.
     */
    public static class NetworkAccessPointMapper implements RowMapper {
        @Override
        public Object mapRow(CursorReader cursorReader) throws SQLException {
            ProductRecord accessPoint = new ProductRecord();

            if (cursorReader.hasColumn("_id")) {
                accessPoint.bytes = cursorReader.getLong(cursorReader.cursor.getColumnIndex("_id"));
            }
            if (cursorReader.hasColumn("ap_type")) {
                accessPoint.accountId = (cursorReader.getString(cursorReader.cursor.getColumnIndex("ap_type")));
            }
            if (cursorReader.hasColumn("network_access_point_id")) {
                accessPoint.name = (cursorReader.getString(cursorReader.cursor.getColumnIndex("network_access_point_id")));
            }
            if (cursorReader.hasColumn("network_id")) {
                accessPoint.category = (cursorReader.getString(cursorReader.cursor.getColumnIndex("network_id")));
            }
            if (cursorReader.hasColumn("cell_type")) {
                accessPoint.region = (cursorReader.getString(cursorReader.cursor.getColumnIndex("cell_type")));
            }
            if (cursorReader.hasColumn("latitude")) {
                accessPoint.rate = (cursorReader.cursor.getDouble(cursorReader.cursor.getColumnIndex("latitude")));
            }
            if (cursorReader.hasColumn("longitude")) {
                accessPoint.discount = (cursorReader.cursor.getDouble(cursorReader.cursor.getColumnIndex("longitude")));
            }
            if (cursorReader.hasColumn("more_info_client")) {
                accessPoint.label = (cursorReader.getString(cursorReader.cursor.getColumnIndex("more_info_client")));
            }
            // The post and create stamps are read but not kept on the record.
            if (cursorReader.hasColumn("posted_to_mmc")) {
                long posttomdate = cursorReader.getLong(cursorReader.cursor.getColumnIndex("posted_to_mmc"));
            }
            if (cursorReader.hasColumn("attempt_post_to_mmc_date")) {
                long postattemptdate = cursorReader.getLong(cursorReader.cursor.getColumnIndex("attempt_post_to_mmc_date"));
            }
            if (cursorReader.hasColumn("create_date")) {
                long createtdate = cursorReader.getLong(cursorReader.cursor.getColumnIndex("create_date"));
            }
            return accessPoint;
        }
    }
}
