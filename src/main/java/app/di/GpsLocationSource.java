/*
 * Obtains location fixes for a network access point and passes them to a TrackingSink, which
 * removeLocation sets to this object. removeLocation picks a fine GPS or coarse network request
 * from the granted permissions and enabled providers, and requestLocation registers the shared
 * listener and posts a timeout check. A lookup ends through stopUpdates when a new lookup starts,
 * when the listener has seen maxUpdates fixes, or when the timeout passes. The active flag and
 * requestStartTime tell these paths whether a request is live.
 */
package app.di;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.client.Query;
import app.preferences.Point;
import app.preferences.TrackingSink;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class GpsLocationSource extends GpsLocationHandler {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(GpsLocationSource.class.getName());

    public final Context context;
    public final long timeoutMs;
    /**
     * Start of the live request in milliseconds; 0 means none, which is what the delayed timeout
     * check tests.
     */
    public long requestStartTime = 0;
    /**
     * True while locationListener is registered; stopUpdates only unregisters when this is set.
     */
    public boolean active = false;
    public TrackingSink sink = null;
    public LocationManager locationManager = null;
    /**
     * query and networkAccessPointId are saved by removeLocation and attached to each forwarded
     * fix.
     */
    public Query query;
    public long networkAccessPointId;

    public LocationListener locationListener = new LocationListener() {

        public final int maxUpdates = MoboConfigInstance.get().getGlobal().getLocationRequestMaxUpdates();
        public int updateCount = 0;

        @Override
        public void onLocationChanged(Location location) {
            LOG.warn("AndroidGpsLocation - onLocationChanged, updates={}", ++updateCount);
            // sink is set by removeLocation; a fix arriving before any lookup would hit a null sink.
            sink.addLocation(new Point(location.getLatitude(), location.getLongitude()), networkAccessPointId, WifiUtils.getWifiInfoString(context), query);

            // Reaching the limit unregisters the listener and clears requestStartTime, so the
            // pending timeout check then does nothing.
            if (updateCount >= maxUpdates) {
                stopUpdates();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LOG.warn("AndroidGpsLocation - onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };


    public GpsLocationSource(Context context) {
        this.timeoutMs = MoboConfigInstance.get().getGlobal().getLocationRequestTimeoutMS();
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public List<String> getUrls() {
        // Returns permission names: ACCESS_FINE_LOCATION when the global config asks to prompt for
        // it, otherwise an empty list.
        List<String> result = new ArrayList<>();
        if (MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
            result.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                LOG.warn("Prompting to enable GPS settings");
                try {
                    // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. If
                    // starting it fails, the failure is only logged and the permission is still
                    // returned.
                    context.startActivity(new Intent(context, GpsSettingsPromptActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException e) {
                    LOG.error("Unable to prompt to enable GPS: {}", e.getMessage());
                }
            }
        }
        return result;
    }


    /**
     * Starts a location lookup for the given network access point.
     *
     * @param accessPointId id of the network access point
     * @param query          The original query issued
     */
    @Override
    public void removeLocation(final long accessPointId, final Query query) {
        LOG.warn("AndroidGpsLocation - networkAccessPointId={}", accessPointId);

        sink = this;
        this.networkAccessPointId = accessPointId;
        this.query = query;

        boolean gpsLocationEnabled = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        boolean networkLocationEnabled = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // GPS is used when the fine permission is held and the GPS provider is on. Otherwise the
        // network provider is used if it is enabled and either permission is held. With neither,
        // nothing is requested.
        if (gpsLocationEnabled && gpsEnabled) {
            LOG.warn("AndroidGpsLocation - ACCESS_FINE_LOCATION permission={}", ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);

            // Called before active is set, so it cancels the earlier lookup. After the assignment
            // it would instead clear active, and later stops would then skip unregistering.
            stopUpdates();
            active = true;
            requestLocation(criteria, timeoutMs);
        } else if (networkEnabled && (networkLocationEnabled || gpsLocationEnabled)) {
            LOG.warn("AndroidGpsLocation - ACCESS_COARSE_LOCATION permission={}", ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
            LOG.warn("AndroidGpsLocation - ACCESS_FINE_LOCATION permission={}", ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            stopUpdates();
            active = true;
            // With a configured 30000 ms, the coarse check fires after 61000 ms and cancels the
            // request if more than 60000 ms have passed.
            requestLocation(criteria, timeoutMs * 2);
        } else {
            LOG.warn("AndroidGpsLocation: ACCESS_FINE_LOCATION={}, ACCESS_COARSE_LOCATION={}, gpsEnabled={}, networkLocationEnabled={}", gpsLocationEnabled, networkLocationEnabled, gpsEnabled, networkEnabled);
        }

    }


    @SuppressLint("MissingPermission")
    public void stopUpdates() {
        if (active) {
            LOG.warn("AndroidGpsLocation - removeUpdates");
            locationManager.removeUpdates(locationListener);
            active = false;
            requestStartTime = 0;
        }
    }

    @SuppressLint("MissingPermission")
    public final void requestLocation(Criteria criteria, final long timeout) {
        requestStartTime = System.currentTimeMillis();
        // Asks for fixes at most every 1000 ms and after 1 m of movement. The null looper and new
        // Handler() both use the calling thread's Looper, which this thread must have.
        locationManager.requestLocationUpdates(
                1000, // 1 second.
                1,    // 1 meter.
                criteria,
                locationListener, null);
        // Runs 1000 ms after the timeout and reads requestStartTime again. A value of 0 means the
        // lookup already stopped, and a newer lookup resets the value, so a stale check does not
        // cancel the newer request.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (requestStartTime > 0) {
                    long startTime = requestStartTime;
                    if ((System.currentTimeMillis() - startTime) > timeout) {
                        LOG.warn("Location lookup started at {}, cancelling", startTime);
                        stopUpdates();
                    }
                }
            }
        }, timeout + 1000L);

    }

}
