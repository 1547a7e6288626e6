/*
 * Forwards screen and purchase tracking calls to Firebase Analytics. Each call packs its arguments
 * into an Android Bundle and logs it under a fixed event name, using the FirebaseAnalytics
 * instance given to the constructor.
 */
package app.cache.manager;

import app.events.EventTracker;
import app.util.text.TextBuilders;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class AnalyticsTracker implements EventTracker {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AnalyticsTracker.class.getSimpleName());
    public FirebaseAnalytics analytics;

    public AnalyticsTracker(FirebaseAnalytics analytics) {
        LOG.warn("Analytics is ready.");
        this.analytics = analytics;

    }

    @Override
    public void trackScreen(String screenName) {
        // The screen name is sent as the ITEM_NAME parameter of a "screenview" event.
        android.os.Bundle params = TextBuilders.bundleWithString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        analytics.logEvent("screenview", params);
    }

    @Override
    public void trackPurchase(String category, String action, String label, long value) {
        android.os.Bundle params = new android.os.Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        params.putString("action", action);

        // -1 means no value. For example, value -1 logs only category and action, while 250 also
        // adds VALUE=250.
        if (value != -1) {
            params.putLong(FirebaseAnalytics.Param.VALUE, value);
        }
        analytics.logEvent("event", params);
    }
}
