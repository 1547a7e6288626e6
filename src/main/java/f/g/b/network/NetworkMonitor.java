package f.g.b.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

/**
 * Singleton helper for checking the network availability
 */
public class NetworkMonitor {

    /**
     * The internal reference to the connectivity manager
     */
    public ConnectivityManager connectivityManager;

    /**
     * The network request
     */
    public final NetworkRequest networkRequest;

    /**
     * The internal singleton instance
     */
    public static NetworkMonitor instance;


    /**
     * The public singleton implementor
     *
     * @param context
     * @return
     */
    public synchronized static NetworkMonitor getInstance(final Context context) {
        // Synchronized, so only one monitor is ever created; later calls ignore their context and
        // reuse the first one.
        if (instance == null) {
            instance = new NetworkMonitor(context);
        }
        return instance;
    }


    /**
     * Creates the monitor for the given context
     *
     * @param context
     */
    public NetworkMonitor(Context context) {
        // Cellular, Wi-Fi and VPN only; this request is what callers register a callback with
        // while waiting for the network.
        this.networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .build();

        // May be null if the service is unavailable; isNetworkAvailable then returns false.
        this.connectivityManager =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns true if the current app's application info has the FLAG_DEBUGGABLE flag set
     *
     * @param context
     * @return
     */
    public static boolean isDebuggable(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AsdkLog.e(e);
        }
        if (pInfo != null) {
            appInfo = pInfo.applicationInfo;
        }

        // Returns false when the package info cannot be read.
        return (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }


    /**
     * Returns true if an active network with a supported transport is available
     *
     * @return
     */
    public boolean isNetworkAvailable() {
        AsdkLog.v("isNetworkAvailable");
        // getActiveNetwork needs API 23 (M); older devices use the NetworkInfo API instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != connectivityManager)
            {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                // Ethernet is accepted here even though the network request does not include it.
                return (null != networkCapabilities) &&
                (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            }
        } else {
            if (null != connectivityManager)
            {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }
}
