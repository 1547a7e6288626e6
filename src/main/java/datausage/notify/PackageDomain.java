/*
 * Immutable pairing of a package name with a domain, checked like AppDescriptor but without an app
 * name. toString renders it as "packageName=... Domain=...".
 */
package datausage.notify;

import app.http.headers.UrlMatcher;

import static app.util.text.TextBuilders.concatFourStrings;
import static app.util.text.TextBuilders.newStringBuilder;

public class PackageDomain {
    //app package name
    public final String packageName;
    public final String domain;

    public PackageDomain(String packageName, String domain) throws IllegalArgumentException {
        // Only null and empty are rejected, so a value made only of whitespace passes.
        if(packageName == null || packageName.isEmpty() || domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException(concatFourStrings("Invalid arguments: packageName=",
                    packageName," domain=",domain));
        }
        this.packageName = packageName;
        // The check above tests the raw domain, but the stored value is whatever
        // UrlMatcher.getBaseDomain returns for it.
        this.domain = UrlMatcher.getBaseDomain(domain);
    }

    @Override
    public String toString(){
        return newStringBuilder("packageName=").append(packageName).append(" Domain=")
                .append(domain).toString();
    }
}
