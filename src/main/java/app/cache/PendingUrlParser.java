/*
 * Extracts the signed integer id from URLs containing MoboPendingUrl/id/, returning null
 * otherwise; for example, .../MoboPendingUrl/42/x gives 42.
 */
package app.cache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PendingUrlParser {
    public static final Pattern PENDING_URL_PATTERN = Pattern.compile(".*MoboPendingUrl/(-?\\d+)/.*");

    public static Integer parsePendingId(String url) {
        Integer result = null;
        Matcher matcher = PENDING_URL_PATTERN.matcher(url);
        if (matcher.matches()) {
            result = Integer.valueOf(matcher.group(matcher.groupCount()));
        }
        return result;
    }

}
