package app.events;

/**
 * Receives screen views and purchases for analytics.
 */
public interface EventTracker
{
    void trackScreen(String screenName);

    void trackPurchase(String productId, String category, String action, long price);

}
