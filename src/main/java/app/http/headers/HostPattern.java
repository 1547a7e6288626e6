package app.http.headers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostPattern {

    /**
     * Group 2 holds the protocol before "://", group 3 the host up to any '/' or ':', and group 5
     * a port made of digits and '*'. Text with a path after the host does not match as a whole.
     */
    public static final Pattern URL_PATTERN = Pattern.compile("((.*)://)?([^/:]*)(:([\\d*]*))?");
    public final         Pattern protocolPattern;
    public final         Pattern hostPattern;
    public final         Pattern portPattern;

    public HostPattern(String host) {

        Pattern protocolPattern = null;
        Pattern hostPattern     = null;
        Pattern portPattern     = null;

        Matcher m = URL_PATTERN.matcher(host);
        if (m.matches()) {

            protocolPattern = compileWildcard(m.group(2));
            hostPattern = compileWildcard(m.group(3));

            String protocol = m.group(2);
            String port     = m.group(5);
            if (port == null || port.isEmpty()) {
                try {
                    URL url = new URL(host);
                    port = Integer.valueOf(url.getPort() == -1 ? url.getDefaultPort() : url.getPort()).toString();
                } catch (MalformedURLException e) {
                    // url is not valid for some reason
                    if (protocol != null && protocol.equals("*")) {
                        // allow http and https ports only
                        port = "(80|443)";
                    } else {
                        // use any port
                        port = null;
                    }
                }
            }
            portPattern = compileWildcard(port);
        } else {
            // Text that does not fit URL_PATTERN as a whole is used entirely as the host pattern,
            // with no protocol or port pattern.
            hostPattern = compileWildcard(host);
        }

        this.portPattern = portPattern;
        this.protocolPattern = protocolPattern;
        this.hostPattern = hostPattern;
    }

    /**
     * Rejects any character other than letters, digits, '_', '.', '-' and '*', and any leading or
     * trailing '.' or '-'. An empty string passes all three checks and returns true.
     */
    public static boolean isValidHost(String host) {

        if (host.matches(".*[^_0-9a-zA-Z\\.\\-\\*].*"))
            return false;
        if (host.matches("[\\.\\-]+.*"))
            return false;
        if (host.matches(".*[\\.\\-]+"))
            return false;
        return true;
    }

    public final Pattern compileWildcard(String regex) {

        // Dots are escaped before stars are expanded, so the dot inserted for '*' is not escaped
        // again. For example, "*.example.com" becomes ".*\.example\.com".
        return regex == null ? null : Pattern.compile(regex.replaceAll("\\.", "\\\\.").replaceAll("\\*", "\\.\\*"), Pattern.CASE_INSENSITIVE);
    }
}
