/*
 * Base TrackingSink whose addLocation writes a GPS fix onto a stored network access point. It
 * opens the database through the query object, updates the point's latitude, longitude and Wi-Fi
 * info, and calls checkDatabase whether or not the update succeeded. An SQLException is logged and
 * not rethrown.
 */
package app.di;

import app.client.Query;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.NetworkAccessPointDao;
import app.preferences.Point;
import app.preferences.TrackingSink;

import com.velledex.utilities.logging.MoboLogger;

import java.sql.SQLException;

import org.slf4j.Logger;

public abstract class GpsLocationHandler implements TrackingSink {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(GpsLocationHandler.class.getName());

    @Override
    public void addLocation(Point latLng, long networkAccessPointId, String wifiStateInfo, Query query) {
        LOG.warn("onNewGpsLocation - networkAccessPointId={}, latitude={}, longitude={}, wifiInfo={}", networkAccessPointId, latLng.x, latLng.y, wifiStateInfo);
        // The query argument is cast to both BaseDao and NetworkAccessPointDao, so it must
        // implement both; a ClassCastException is not caught here.
        try {
            ((BaseDao) query).openDatabase();

            // x is read as latitude and y as longitude, matching the log line above.
            Double lat = latLng.x;
            Double lng = latLng.y;
            ((NetworkAccessPointDao) query).updateGpsLocation(networkAccessPointId, lat, lng, wifiStateInfo);
        }
        catch (SQLException e) {
            // After this is logged, the finally block still runs checkDatabase.
            LOG.error("onNewGpsLocation - Error updating networkAccessPointId={}", networkAccessPointId, e);
        }
        finally {
            ((BaseDao) query).checkDatabase();
        }
    }
}
