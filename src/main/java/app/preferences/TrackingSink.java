/*
 * Declares adding and removing a timestamped Point against a Query, and listing URL strings.
 */
package app.preferences;

import java.util.List;

import app.client.Query;

public interface TrackingSink {
    void addLocation(Point point, long time, String source, Query query);

    void removeLocation(long timestamp, Query query);

    List<String> getUrls();
}
