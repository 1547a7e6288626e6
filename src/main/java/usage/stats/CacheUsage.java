/*
 * Holds one cache reading: bytes served from cache, its time in epoch milliseconds, source and
 * connection type.
 */
package usage.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import app.util.text.TextBuilders;

import java.util.Date;

public class CacheUsage {

    public long bytesFromCache;

    public long timestamp;

    public String source;

    public ConnectionType connectionType;

    /**
     * Prints only the date and byte count, leaving out source and connection type.
     */
    @Override
    public String toString() {

        return TextBuilders.newStringBuilder("date=")
                .append(new Date(timestamp).toString())
                .append(", bytesFromCache=")
                .append(bytesFromCache)
                .toString();
    }

}
