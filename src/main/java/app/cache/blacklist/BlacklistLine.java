package app.cache.blacklist;

import com.velledex.cache.domainblacklist.LineType;

/**
 * A single parsed line of an input file
 */
public class BlacklistLine {
    /**
     * TYPE_ADD or TYPE_REMOVE; this class does not store lines of any other type.
     */
    public final LineType type;
    public final String key;
    public final String value;

    public BlacklistLine(LineType type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }
}
