/*
 * Manages a device-wide HTTP proxy through ConnectivityManager.setGlobalProxy, reached by
 * reflection. applyGlobalProxy works in a fixed order: load ConnectivityManager, load
 * android.net.ProxyInfo, build an instance from host, port and exclusion list, then invoke
 * setGlobalProxy on the system service. Each failure becomes a ProxySettingsException with its own
 * message. enableProxy skips the call when the http.proxyHost and http.proxyPort system properties
 * already name the requested host and port. disableProxy applies an empty host with port 0, and
 * getProxyStatus formats those properties. The three instance methods catch every exception and
 * report through ProxyResult.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.velledex.androidproxylib.ProxySettingsException;
import com.velledex.utilities.logging.MoboLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

public class GlobalProxyHandler extends ProxyHelperBase
{
    public final static Logger LOGGER = MoboLogger.INSTANCE.getLogger(GlobalProxyHandler.class.getName());

    /**
     * Sets the global http proxy to the specified host, port and exclusion list
     * through ConnectivityManager.setGlobalProxy, invoked by reflection.
     *
     * @throws ProxySettingsException if any reflective step fails
     */
    public static void applyGlobalProxy(Context context, String host, int port, String exclusionList) throws ProxySettingsException
    {

        /* Get the Class object for the android.net.ConnectivityManager class.
         */
        Class<?> connectivityManagerClass;
        try
        {
            // A missing class is reported as ProxySettingsException rather than
            // ClassNotFoundException.
            connectivityManagerClass = Class.forName("android.net.ConnectivityManager");
        } catch (ClassNotFoundException e)
        {
            throw new ProxySettingsException("Connectivity Manager not present.");
        }

        Class<?> proxyPropertiesClass;
        int build = Build.VERSION.SDK_INT;
        LOGGER.debug("Build version (" + build + ") is > KITKAT using 'android.net.ProxyInfo'");
        try
        {
            // ProxyInfo is loaded without checking the SDK level, which is only logged above.
            // Runtime exceptions and linkage errors during loading are converted too, so this step
            // surfaces only ProxySettingsException.
            proxyPropertiesClass = Class.forName("android.net.ProxyInfo");
        }
        catch (ClassNotFoundException e)
        {
            throw new ProxySettingsException("Proxy Properties not present.");
        }
        catch (RuntimeException e)
        {
            throw new ProxySettingsException("Proxy Properties not available.");
        }
        catch (Error e)
        {
            throw new ProxySettingsException("Failed to access Proxy Properties.");
        }

        /* Build the proxy properties instance that is passed to the
         * connectivityManagerClass.setGlobalProxy method.
         */
        Constructor<?> proxyPropertiesConstructor;
        try
        {
            // The (String, int, String) constructor is required; a ProxyInfo without that
            // signature fails here.
            proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
        }
        catch (NoSuchMethodException e)
        {
            throw new ProxySettingsException("Unexpected Proxy Properties type encountered.");
        }
        proxyPropertiesConstructor.setAccessible(true);

        Object proxyPropertiesObject;
        try
        {
            // For host "h", port 8080 and exclusionList "a,b", this calls new ProxyInfo("h", 8080,
            // "a,b"); reflection boxes and unboxes the int port.
            proxyPropertiesObject = proxyPropertiesConstructor.newInstance(host, port, exclusionList);
        }
        catch (InstantiationException e)
        {
            throw new ProxySettingsException("Unable to create Proxy Properties.", e);
        }
        catch (IllegalAccessException e)
        {
            throw new ProxySettingsException("Unable to access Proxy Properties.", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new ProxySettingsException("Unexpected Proxy Properties initialization.", e);
        }
        catch (InvocationTargetException e)
        {
            // An exception thrown inside the constructor is unwrapped so its message and cause
            // reach the caller. The wrapper itself is used only when no target is recorded.
            Throwable wrapperException = e.getTargetException();
            if (wrapperException != null)
            {
                throw new ProxySettingsException(
                        new StringBuilder("Unable to create Proxy Properties: ")
                                .append(wrapperException.getMessage()).toString()
                        , wrapperException);
            }
            throw new ProxySettingsException("Unable to create Proxy Properties.", e);
        }

        // This system service is the receiver for the reflective setGlobalProxy call below.
        ConnectivityManager connectivityManagerObject = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
        Method setGlobalProxyMethod;
        try
        {
            // getDeclaredMethod looks only on ConnectivityManager itself, whatever the method's
            // visibility, and only for ProxyInfo as the exact parameter type.
            setGlobalProxyMethod = connectivityManagerClass.getDeclaredMethod("setGlobalProxy", proxyPropertiesClass);
        }
        catch (NoSuchMethodException e)
        {
            throw new ProxySettingsException("Unexpected Proxy Properties method encountered.");
        }

        try
        {
            // Any exception thrown by setGlobalProxy itself arrives wrapped in
            // InvocationTargetException and is unwrapped below, as for the constructor.
            setGlobalProxyMethod.invoke(connectivityManagerObject, proxyPropertiesObject);
        }
        catch (IllegalAccessException e)
        {
            throw new ProxySettingsException("Unable to access Proxy Properties setting.", e);
        }
        catch (IllegalArgumentException e)
        {
            throw new ProxySettingsException("Unexpected Proxy Properties setting.", e);
        }
        catch (InvocationTargetException e)
        {
            Throwable wrapperException = e.getTargetException();
            if (wrapperException != null)
                throw new ProxySettingsException(
                        new StringBuilder("Unable to set Proxy Properties setting: ")
                                .append(wrapperException.getMessage()).toString()
                        , wrapperException);
            throw new ProxySettingsException("Unable to set Proxy Properties setting.", e);
        }
    }

    @Override
    public ProxyResult disableProxy(Context context)
    {
        LOGGER.warn("disableProxy");
        ProxyResult result = new ProxyResult();
        try
        {
            // Clearing applies an empty host, port 0 and an empty exclusion list rather than
            // nulls. Success is set only when applyGlobalProxy returns without throwing.
            applyGlobalProxy(context, "", 0, "");
            result.success = true;
        }
        catch (ProxySettingsException e)
        {
            LOGGER.error("Can't unset proxy: " + e.getMessage());
            result.message = e.getMessage();
        }
        catch (Exception e)
        {
            LOGGER.error("Can't unset proxy", e);
            result.message = e.getMessage();
            // When an exception carries no message of its own, its cause's message is used, so a
            // wrapped failure still leaves readable text.
            if (result.message == null && e.getCause() != null)
                result.message = e.getCause().getMessage();
        }
        return result;
    }

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude)
    {
        ProxyResult result = new ProxyResult();
        try
        {
            // The JVM's proxy properties are compared as strings, so port 8080 matches only the
            // value "8080". A null host makes host.equals throw, and the outer catch turns that
            // into the result message.
            String currentHost = System.getProperty("http.proxyHost");
            String currentPort = System.getProperty("http.proxyPort");
            if (host.equals(currentHost) && Integer.toString(port).equals(currentPort))
            {
                // Proxy already points to this host and port; don't set it again.
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
                result.success = true;
                result.message = "Proxy already set: ";
            }
            else
            {
                LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
                try
                {
                    // Only this branch reaches the platform. A ProxySettingsException is caught
                    // here and its message stored; other exceptions fall to the outer catch.
                    applyGlobalProxy(context, host, port, exclude);
                    // For host "h", port 8080 and exclude "a,b", this appends "Global proxy set:
                    // h:8080,a,b".
                    result.appendMessage(String.format("Global proxy set: %s:%d,%s", host, port, exclude));
                }
                catch (ProxySettingsException e)
                {
                    LOGGER.error("Can't unset proxy: " + e.getMessage());
                    result.message = e.getMessage();
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Can't set proxy", e);
            result.message = e.getMessage();
            if (result.message == null && e.getCause() != null)
                result.message = e.getCause().getMessage();
        }
        return result;
    }

    @Override
    public ProxyResult getProxyStatus(Context context)
    {
        ProxyResult result = new ProxyResult();
        try
        {
            // Reads only the JVM's proxy system properties. Unset properties format as null,
            // giving "null:null,  null".
            result.appendMessage(String.format("%s:%s,  %s",
                    System.getProperty("http.proxyHost"),
                    System.getProperty("http.proxyPort"),
                    System.getProperty("http.nonProxyHosts")));
        }
        catch (Exception e)
        {
            result.message = e.getMessage();
        }
        return result;
    }
}
