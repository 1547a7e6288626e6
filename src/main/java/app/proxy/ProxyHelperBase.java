package app.proxy;

import android.content.Context;

/**
 * One way of pointing the device's HTTP traffic at the local proxy (global proxy setting, APN,
 * system properties) and of undoing it.
 */
public abstract class ProxyHelperBase {
    public abstract ProxyResult enableProxy(Context context, String host, int port, String exclude);

    public abstract ProxyResult disableProxy(Context context);

    public abstract ProxyResult getProxyStatus(Context context);
}
