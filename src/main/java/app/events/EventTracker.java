package app.events;

/**
 * Receives screen views and purchases for analytics.
 */
public interface EventTracker
{
    void trackScreen(String screenName);

    void trackPurchase(String productId, String category, String action, long price);

    /** An event (category, action, label, value; -1 for none), logged as trackPurchase logs it. */
    default void trackEvent(String category, String action, String label, long value) {
        trackPurchase(category, action, label, value);
    }

}
