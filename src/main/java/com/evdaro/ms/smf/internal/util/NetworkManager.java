package com.evdaro.ms.smf.internal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * VERY CRITICAL that requestDataSession() is called BEFORE the OTA network is used by any function
 * that relies on it.  Otherwise the network will not be set up in time.
 * <p/>
 * Requesting the OTA network may block for up to 62 seconds while waiting for it to become available.
 */
public class NetworkManager {
    private static final String TAG = "SMF_NetworkManager";
    private static final int WAIT_TIMEOUT_MS = 62 * 1000;
    private static final String DSA_HOST = "dsa.provisioning.example";
    private static final String DSA_FALLBACK_HOST = "dsa.fallback.example";
    private static final String OMA_HOST = "oma.provisioning.example";
    private static final int HTTP_PORT = 80;
    private static NetworkManager instance;

    private static final String[] PROBE_URLS = new String[]{
            "https://clients3.google.com/generate_204",
            "https://clients1.google.com/generate_204"
    };

    /**
     * Lock with which to prevent the original code that needs the OTA network from returning until
     * the network has been assigned.
     */
    private static final Object LOCK = new Object();

    // pair this with releaseDataSession
    private int dataSessionCount = 0;
    private int otaDefaultCount = 0;
    private Network otaNetwork;
    // the network that was active before OTA was made the process default
    private Network boundNetwork;
    private final Context context;
    private final NetworkAvailabilityCallback networkCallback;


    private NetworkManager(Context context) {
        this.context = context.getApplicationContext();
        this.networkCallback = new NetworkAvailabilityCallback();
    }

    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton never holds a reference to an
            // Activity. Only the first caller's context is used.
            instance = new NetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Checks the connectivity probe URLs for a 204 response.  Stops at the first probe that fails
     * with an exception.
     */
    public static boolean hasInternet() {
        for (String url : PROBE_URLS) {
            try {
                HttpURLConnection headConn = (HttpURLConnection) new URL(url).openConnection();
                headConn.setInstanceFollowRedirects(false);
                headConn.setRequestProperty("User-Agent", "Android");
                headConn.setRequestProperty("Connection", "close");
                headConn.setConnectTimeout(3000);
                int statusCode = headConn.getResponseCode();
                headConn.disconnect();
                if (statusCode == 204) {
                    return true;
                }
            } catch (Exception ignored) {
                // Any exception ends the loop, so the second probe URL is tried only after a
                // non-204 response, never after a failure.
                break;
            }
        }
        return false;
    }

    public boolean hasActiveNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager != null ? connManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tries to reach the internal keep-alive page.  If it can get to the keep-alive page the
     * internal network is reachable, otherwise it is not.
     */
    public boolean hasInternalInternet() {
        try {
            HttpURLConnection headConn = (HttpURLConnection) new URL("https://device-services.example/keepalive.html").openConnection();
            headConn.setInstanceFollowRedirects(false);
            headConn.setConnectTimeout(3000);
            int statusCode = headConn.getResponseCode();
            headConn.disconnect();
            // Every status up to and including 300 counts as reachable, which includes 1xx and
            // 3xx, since redirects are not followed.
            return statusCode <= 300;
        } catch (Exception e) {
            LogEventKt.logException(TAG, e, "1066");
            return false;
        }
    }

    public synchronized boolean isDefaultNetworkOta() {
        return otaDefaultCount > 0 && isOtaActive();
    }

    public synchronized boolean isOtaActive() {
        // comparing references is OK
        return otaNetwork != null;
    }

    /**
     * Opens a connection to the given url.  Provisioning hosts are routed through the provisioning
     * proxy, and the OTA network is used when requested and active.
     */
    @TargetApi(23)
    public synchronized HttpURLConnection openConnection(String url, boolean ota) throws IOException {
        // From LOLLIPOP_MR1 on, the fallback host is rewritten to the primary host. Only older
        // releases reach the fallback proxy branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && url.contains(DSA_FALLBACK_HOST)) {
            url = url.replace(DSA_FALLBACK_HOST, DSA_HOST);
        }
        Proxy p = null;
        if (url.contains(DSA_HOST) || url.contains(DSA_FALLBACK_HOST)) {
            // proxy the connection
            if (url.contains(DSA_HOST)) {
                if (ota && isOtaActive()) {
                    // resolve the proxy host through the OTA network
                    InetAddress inetAddress = otaNetwork.getByName(OMA_HOST);
                    if (inetAddress != null) {
                        p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(inetAddress.getHostAddress(), HTTP_PORT));
                    }
                } else {
                    p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(OMA_HOST, HTTP_PORT));
                }
            } else {
                if (ota && isOtaActive()) {
                    InetAddress inetAddress = otaNetwork.getByName(DSA_FALLBACK_HOST);
                    if (inetAddress != null) {
                        p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(inetAddress.getHostAddress(), HTTP_PORT));
                    }
                } else {
                    p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(DSA_FALLBACK_HOST, HTTP_PORT));
                }
            }
        }
        HttpURLConnection conn;
        URL targetURL = new URL(url);
        // With ota requested but no OTA network active, the connection falls through to
        // boundNetwork or the default route.
        if (ota && isOtaActive()) {
            if (p != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    conn = (HttpURLConnection) otaNetwork.openConnection(targetURL, p);
                } else {
                    conn = (HttpURLConnection) targetURL.openConnection(p);
                }
            } else {
                // A system proxy would otherwise be applied to the OTA connection, so NO_PROXY is
                // passed explicitly whenever one is configured.
                if (ConnectionUtilsKt.getProxy(context) != null) {
                    // bypass the configured proxy
                    conn = (HttpURLConnection) otaNetwork.openConnection(targetURL, Proxy.NO_PROXY);
                } else {
                    conn = (HttpURLConnection) otaNetwork.openConnection(targetURL);
                }
            }
        } else {
            if (boundNetwork != null) {
                if (p == null) {
                    conn = (HttpURLConnection) boundNetwork.openConnection(targetURL);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    conn = (HttpURLConnection) boundNetwork.openConnection(targetURL, p);
                } else {
                    conn = (HttpURLConnection) targetURL.openConnection(p);
                }
            } else {
                if (p != null) {
                    conn = (HttpURLConnection) targetURL.openConnection(p);
                } else {
                    conn = (HttpURLConnection) targetURL.openConnection();
                }
            }
        }
        return conn;
    }

    public synchronized boolean releaseDataSession() {
        // The count never goes below zero. Extra release calls still take the release path and
        // unregister the callback again.
        if (dataSessionCount > 0) {
            dataSessionCount--;
        }
        if (dataSessionCount > 0) {
            return true;
        } else {
            // The network reference is dropped before unregistering. If unregistering throws, the
            // method returns false, but otaNetwork is already null.
            otaNetwork = null;
            try {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    connManager.unregisterNetworkCallback(networkCallback);
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Undoes one {@link #setOtaAsDefaultNetwork()} call.  When the last one is undone the process
     * is unbound from the OTA network and the data session is released.
     *
     * @return True if the OTA network is still the default or was released properly, false otherwise.
     */
    public synchronized boolean removeOtaAsDefaultNetwork() {
        // This is clamped at zero like dataSessionCount, so an unpaired call still unbinds the
        // process and releases a data session.
        if (otaDefaultCount > 0) {
            otaDefaultCount--;
        }
        if (otaDefaultCount > 0) {
            return true;
        } else {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                connManager.bindProcessToNetwork(null); // release it
            } else {
                try {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                } catch (IllegalStateException e) {
                    LogEventKt.logException(TAG, e, "1065");
                }
            }
            boundNetwork = null;
            // This releases the session taken by the first setOtaAsDefaultNetwork() call, which
            // went through requestDataSession().
            return releaseDataSession();
        }
    }

    /**
     * Blocks while waiting for the network and probes the internet; this should be assumed to be an
     * expensive operation and not run on the main thread.
     */
    @SuppressLint("InlinedApi")
    public synchronized boolean requestDataSession() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return false;
        }
        // The count is taken before the early return on an active OTA network, so every call,
        // including the Wi-Fi shortcut that returns true, must be paired with
        // releaseDataSession().
        dataSessionCount++;
        if (isOtaActive()) { // already resumed
            return true;
        }
        boolean otaAvailable = false;
        try {
            NetworkInfo netInfo = connManager.getActiveNetworkInfo(); // requires ACCESS_NETWORK_STATE
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    (netInfo.isConnected()) && hasInternet()) {
                // if connected to proper Wi-Fi and has internet then we should be fine
                otaAvailable = true;
                // The finally block still runs here. Because otaAvailable is already true, the
                // count is kept even though no OTA network was requested.
                return true;
            }
            if (netInfo != null) {
                netInfo.isConnected();
            }
            NetworkRequest.Builder builder = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_FOTA)
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            connManager.requestNetwork(builder.build(), networkCallback);// requires CHANGE_NETWORK_STATE
            synchronized (LOCK) {
                // The wait is released early only when the callback notifies LOCK: onAvailable
                // after setting otaNetwork, or onLost. Otherwise it returns after WAIT_TIMEOUT_MS
                // (62 * 1000 = 62000 ms), and otaNetwork is read next to see which happened.
                if (otaNetwork == null) {
                    LOCK.wait(WAIT_TIMEOUT_MS);
                }
            }
            otaAvailable = otaNetwork != null;

            // fall back to the active network if it is connected, not roaming and has internet
            if (!otaAvailable) {
                netInfo = connManager.getActiveNetworkInfo(); // requires ACCESS_NETWORK_STATE
                // Roaming networks are rejected for the fallback. This path also returns true
                // without an OTA network, which leaves isOtaActive() false.
                otaAvailable = netInfo != null && netInfo.isConnected() && !netInfo.isRoaming() && hasInternet();
            }
        } catch (Exception e) {
            LogEventKt.logException(TAG, e, "1064");
        } finally {
            if (!otaAvailable) {
                // On failure this undoes the increment made above. When no other session holds a
                // count, it also drops otaNetwork and unregisters the callback so the pending
                // network request does not stay open.
                if (--dataSessionCount == 0) {
                    releaseDataSession();
                }
            }
        }
        return otaAvailable;
    }

    /**
     * Requests a data session and makes the OTA network the process default.  Calls are counted;
     * pair each one with {@link #removeOtaAsDefaultNetwork()}.
     *
     * @return True if default was successfully changed, false otherwise
     */
    public synchronized boolean setOtaAsDefaultNetwork() {
        otaDefaultCount++;
        // Only the first caller binds the process. Later callers just add to the count and return
        // true without checking that the OTA network is still active.
        if (otaDefaultCount > 1) {
            return true;
        } else {
            // Only an OTA network actually being set counts here, so a Wi-Fi or active-network
            // fallback that returns true still leads to false below, after its session is released.
            boolean session = requestDataSession();
            if (!isOtaActive()) {
                otaDefaultCount--;
                if (session) {
                    releaseDataSession();
                }
                return false;
            }

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                // otaDefaultCount stays incremented on this path, unlike the other failure
                // returns.
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The previously active network is saved so that openConnection can still reach it
                // when ota is false while the process is bound to OTA.
                boundNetwork = connManager.getActiveNetwork();
                if (!connManager.bindProcessToNetwork(otaNetwork)) { // turn on OTA
                    otaDefaultCount--;
                    return false;
                }
            } else {
                NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    // Before M there is no getActiveNetwork(). The matching Network is found as
                    // the first one whose type and subtype equal the active one's. If none
                    // matches, boundNetwork keeps its previous value.
                    for (Network network : connManager.getAllNetworks()) {
                        NetworkInfo networkInfo = connManager.getNetworkInfo(network);
                        if (networkInfo != null && networkInfo.getType() == activeNetworkInfo.getType() && networkInfo.getSubtype() == activeNetworkInfo.getSubtype()) {
                            boundNetwork = network;
                            break;
                        }
                    }
                } else {
                    boundNetwork = null;
                }
                try {
                    if (!ConnectivityManager.setProcessDefaultNetwork(otaNetwork)) { // turn on OTA
                        otaDefaultCount--;
                        return false;
                    }
                } catch (IllegalStateException e) {
                    // a failure to bind the default network must not crash the caller
                    otaDefaultCount--;
                    return false;
                }
            }
        }
        return true;
    }

    public class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            network.toString();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String netType = "N/A";
            String netSubtype = "N/A";
            if (cm != null) {
                NetworkInfo netInfo = cm.getNetworkInfo(network);
                if (netInfo != null) {
                    netType = netInfo.getTypeName();
                    netSubtype = netInfo.getSubtypeName();
                }
            }
            synchronized (LOCK) {
                // otaNetwork is set under LOCK before notifyAll, so the woken waiter reads the new
                // network.
                otaNetwork = network;
                LOCK.notifyAll();
            }
        }

        @Override
        public void onLosing(Network network, int i) {
            network.toString();
        }

        @Override
        public void onLost(Network network) {
            network.toString();
            synchronized (LOCK) {
                // A lost OTA network resets every count to zero. Later release calls therefore
                // find zero counts, take their full release path and unregister the callback
                // again.
                otaNetwork = null;
                if (otaDefaultCount > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            cm.bindProcessToNetwork(null); // unbinds the process, turns off OTA
                        } else {
                            // Returning here skips the count reset and the notify. A thread
                            // waiting in requestDataSession then runs until its timeout.
                            return;
                        }
                    } else {
                        try {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                        } catch (IllegalStateException e) {
                            LogEventKt.logException(TAG, e, "1063");
                        }
                    }
                }
                boundNetwork = null;
                otaDefaultCount = 0;
                dataSessionCount = 0;
                // This wakes a waiting requestDataSession. It then sees otaNetwork as null and
                // falls back to checking the active network.
                LOCK.notifyAll();
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            network.toString();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            network.toString();
        }
    }
}
