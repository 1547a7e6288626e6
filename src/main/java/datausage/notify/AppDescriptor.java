/*
 * Immutable record of an app's package name, display name and domain, checked at construction so
 * that each field goes in non-empty. NotificationSender copies all three into a broadcast, and
 * toString feeds its log line.
 */
package datausage.notify;

import app.http.headers.UrlMatcher;

import static app.util.text.TextBuilders.concatFiveBuilder;
import static app.util.text.TextBuilders.newStringBuilder;

public class AppDescriptor {
    //app package name
    public final String packageName;
    public final String appName;
    public final String domain;

    /**
     * Throws at the first null or empty argument among the three. A value made only of whitespace
     * passes, because only isEmpty is tested.
     */
    public AppDescriptor(String packageName, String appName, String domain) throws IllegalArgumentException {
        // Checks the raw domain before reduction; the stored domain is whatever
        // UrlMatcher.getBaseDomain returns for it.
        if(packageName == null || packageName.isEmpty() || appName == null || appName.isEmpty()
                || domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException(concatFiveBuilder("Invalid arguments: packageName=",packageName,
                    " appName=",appName," domain=").append(domain).toString());
        }
        this.packageName = packageName;
        this.appName = appName;
        this.domain = UrlMatcher.getBaseDomain(domain);
    }

    @Override
    public String toString(){
        return newStringBuilder("packageName=").append(packageName).append(" appName=").append(appName)
                .append(" Domain=").append(domain).toString();
    }
}
