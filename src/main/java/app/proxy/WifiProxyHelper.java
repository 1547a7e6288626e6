/*
 * Reads, tests and writes the proxy fields of a WifiConfiguration through reflection on the public
 * fields proxyEnabled, proxyHost, proxyPort, proxyExceptions and isProxyUpdated. applyProxy stores
 * hosts wrapped in double quotes, and isProxyMatch expects that same quoting. Changes are made
 * only to the passed configuration object; none of these methods saves it anywhere.
 */
package app.proxy;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

public class WifiProxyHelper extends ProxyHelper
{
    @Override
    public ProxyResult readProxyStatus(WifiConfiguration config)
    {
        ProxyResult result = new ProxyResult();
        try
        {
            // A configuration lacking any of these fields throws NoSuchFieldException, whose
            // message becomes the result.
            Field f = config.getClass().getField("proxyEnabled");
            f.setAccessible(true);
            Boolean enabled = (Boolean)f.get(config);

            f = config.getClass().getField("proxyHost");
            f.setAccessible(true);
            String host = (String)f.get(config);

            f = config.getClass().getField("proxyPort");
            f.setAccessible(true);
            Integer port = (Integer) f.get(config);

            // Both cases read as success; the message tells whether a proxy is set.
            if (enabled)
            {
                result.appendMessage("Proxy set: " + host + ":" + port);
            }
            else
            {
                result.success = true;
                result.message = "Proxy not set";
            }
        }
        catch (Exception e)
        {
            result.message = e.getMessage();
        }
        return result;
    }

    @Override
    public boolean isProxyMatch(WifiConfiguration config, String host, int port)
    {
        boolean enabled;
        String configHost = "";
        int configPort = 0;

        try
        {
            Field field = config.getClass().getField("proxyEnabled");
            enabled = field.getBoolean(config);
            // With the proxy off, a match means the caller asked for no proxy, that is, a null
            // host. With it on, a null host never matches.
            if (!enabled)
            {
                if (host == null)
                    return true;
                return false;
            }
            if (host == null)
                return false;

            field = config.getClass().getField("proxyHost");
            configHost = (String)field.get(config);

            field = config.getClass().getField("proxyPort");
            configPort = field.getInt(config);
            // Stored hosts carry surrounding quotes. For host h and port 8080, proxyHost must read
            // "h" including the quote marks, and proxyPort must be 8080.
            if (configHost != null && configHost.equals("\"" + host + "\"") && port == configPort)
                return true;
        }
        catch (Exception e)
        {
            // Reflection failures are logged and fall through to false.
            Log.e("ProxyMethod", e.getMessage());
        }
        return false;
    }

    @Override
    public ProxyResult applyProxy(WifiConfiguration config, String host, int port, String exclude)
    {
        ProxyResult result = new ProxyResult();
        try
        {
            Field field;
            // A non-null host enables the proxy and writes host, port and exceptions. A null host
            // only clears proxyEnabled and leaves the old host, port and exceptions in place.
            if (host != null)
            {
                field = config.getClass().getField("proxyEnabled");
                field.setAccessible(true);
                field.set(config, true);

                field = config.getClass().getField("proxyHost");
                field.setAccessible(true);
                // The host is quoted, so h becomes "h", the form isProxyMatch compares against.
                field.set(config, "\"" + host + "\"");

                field = config.getClass().getField("proxyPort");
                field.setAccessible(true);
                field.set(config, port);

                field = config.getClass().getField("proxyExceptions");
                field.setAccessible(true);
                // The exclude argument becomes the exceptions; without one they are cleared.
                field.set(config, exclude != null ? exclude : "");

                result.appendMessage("Proxy set: " + config.SSID + " " + host + " " + port);
            }
            else
            {
                field = config.getClass().getField("proxyEnabled");
                field.setAccessible(true);
                field.set(config, false);

                result.appendMessage("Proxy set: " + config.SSID);
            }

            // isProxyUpdated is set in both branches after the proxy fields, so it is raised only
            // when every earlier write succeeded.
            field = config.getClass().getField("isProxyUpdated");
            field.setAccessible(true);
            field.set(config, true);
        }
        catch (Exception e)
        {
            // success is set false explicitly here, and the message is the exception text.
            result.success = false;
            result.message = e.getMessage();
        }
        return result;
    }
}
