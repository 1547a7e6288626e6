/*
 * Sets, clears and reports the HTTP proxy on the active network's link properties through
 * reflection on methods that the public ConnectivityManager API does not expose. enableProxy and
 * disableProxy both go through applyProxy. A null host clears the proxy by passing null to
 * setHttpProxy; any other host builds a ProxyProperties object from host, port and exclusion list.
 * Failures are never thrown. Each method returns a ProxyResult whose message carries the exception
 * text.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.utilities.logging.MoboLogger;

import java.lang.reflect.Method;

import org.slf4j.Logger;

public class ApnProxyHelper extends ProxyHelperBase
{
    public final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(ApnProxyHelper.class.getSimpleName());

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude)
    {
        LOGGER.warn(new StringBuilder().append("enableProxy: host=").append(host).append(" port=").append(port).append(" exclude=").append(exclude).toString());
        // The exclude argument is passed through as the exclusion list.
        return applyProxy(context, host, port, exclude);
    }

    @Override
    public ProxyResult disableProxy(Context context)
    {
        LOGGER.warn("disableProxy");
        // A null host makes applyProxy pass null to setHttpProxy, which clears the proxy.
        return applyProxy(context, null, 0, null);
    }


    @Override
    public ProxyResult getProxyStatus(Context context)
    {
        ProxyResult result = new ProxyResult();
        Object linkProperties;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        try
        {
            // getActiveLinkProperties and getHttpProxy are looked up by name at run time. On a
            // platform without them, the reflective exception lands in the catch and its message
            // becomes the result.
            Method getLinkPropertiesMethod = connManager.getClass().getMethod("getActiveLinkProperties");
            linkProperties = getLinkPropertiesMethod.invoke(connManager);

            Method getHttpProxyMethod = linkProperties.getClass().getMethod("getHttpProxy");
            Object proxyProperties = getHttpProxyMethod.invoke(linkProperties);
            // A null proxy from getHttpProxy means none is configured and is reported as success.
            if (proxyProperties == null)
            {
                result.success = true;
                result.message = "Proxy not set";
            }
            else
                result.appendMessage(proxyProperties.toString());
        }
        catch (Exception e)
        {
            result.message = e.getMessage();
        }

        return result;
    }

    /**
     * Every exception is caught and its message is stored in the result, so callers learn of
     * failure only by inspecting the returned ProxyResult.
     */
    public final ProxyResult applyProxy(Context context, String host, int port, String exclude)
    {
        ProxyResult result = new ProxyResult();
        Object linkProperties;
        Method setHttpProxyMethod;
        Method getLinkPropertiesMethod = null;

        try
        {
            getLinkPropertiesMethod = ConnectivityManager.class.getMethod("getActiveLinkProperties");
        }
        catch (NoSuchMethodException e)
        {
            result.message = e.getMessage();
        }
        catch (Exception e)
        {
            result.message = "setHttpProxy failure";
        }

        try
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            linkProperties = getLinkPropertiesMethod.invoke(connManager);
            if (linkProperties == null)
            {
                result.message = "No active link";
            }
            else
            {
                // setHttpProxy is resolved with android.net.ProxyProperties as its parameter type.
                // The same class supplies the (String, int, String) constructor for host, port and
                // exclusion list.
                Class linkPropertiesClass = Class.forName("android.net.ProxyProperties");
                setHttpProxyMethod = linkProperties.getClass().getMethod("setHttpProxy", linkPropertiesClass);
                if (host == null)
                {
                    setHttpProxyMethod.invoke(linkProperties, new Object[] { null });
                }
                else
                {
                    // For host "h", port 8080 and exclude null, this builds ProxyProperties("h",
                    // 8080, null).
                    Object proxyProperties = linkPropertiesClass.getConstructor(String.class, Integer.TYPE, String.class).newInstance(host, port, exclude);

                    setHttpProxyMethod.invoke(linkProperties, proxyProperties);
                }
                NetworkInfo active = connManager.getActiveNetworkInfo();
                active.getType();
                // The message reports host and port in both branches; clearing gives "Proxy set:
                // null:0".
                result.setMessage("Proxy set: " + host + ":" + port);
            }
        }
        catch (SecurityException e)
        {
            result.message = e.getMessage();
        }
        catch (Exception e)
        {
            result.message = e.getMessage();
        }
        return result;
    }

}
