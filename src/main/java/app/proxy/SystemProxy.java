/*
 * Turns the JVM-wide HTTP proxy on and off by setting or clearing the http.proxyHost,
 * http.proxyPort and http.nonProxyHosts system properties, which Java's URL-based HTTP connections
 * in the same process read. The Android context argument is not used. Each method returns a new
 * ProxyResult whose message either describes the settings or holds the message of a caught
 * exception.
 */
package app.proxy;

import android.content.Context;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class SystemProxy extends ProxyHelperBase {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SystemProxy.class.getName());

    @Override
    public ProxyResult disableProxy(Context context) {
        LOG.warn("disableProxy");
        ProxyResult proxyResult = new ProxyResult();

        try {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");

            // Only disableProxy sets success in this class; enableProxy and getProxyStatus leave
            // it as ProxyResult was constructed.
            proxyResult.success = true;
            proxyResult.message = "Proxy set: " ;
        } catch (Exception e) {
            // A SecurityException from clearing a property, for example, ends up here, and only
            // its message is kept.
            proxyResult.message = e.getMessage();
        }
        return proxyResult;
    }

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        LOG.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
        ProxyResult proxyResult = new ProxyResult();

        try {
            // A null host makes setProperty throw NullPointerException, which the catch turns into
            // the result message.
            System.setProperty("http.proxyHost", host);
            // The port is written as a decimal string, so 8080 becomes "8080", with no range
            // check.
            System.setProperty("http.proxyPort", Integer.toString(port));
            // The exclude argument becomes the exclusion list; without one it is cleared.
            System.setProperty("http.nonProxyHosts", exclude != null ? exclude : "");

            proxyResult.setMessage("Proxy set: " + host + ":" + port + "," + exclude);
        } catch (Exception e) {
            proxyResult.message = e.getMessage();
        }
        return proxyResult;
    }

    @Override
    public ProxyResult getProxyStatus(Context context) {
        ProxyResult proxyResult = new ProxyResult();
        try {
            // Unset properties appear as the text null, so after disableProxy the message reads
            // null:null,  null.
            proxyResult.setMessage(String.format("%s:%s,  %s",
                    System.getProperty("http.proxyHost"),
                    System.getProperty("http.proxyPort"),
                    System.getProperty("http.nonProxyHosts")));
        } catch (Exception e) {
            proxyResult.message = e.getMessage();
        }
        return proxyResult;
    }
}
