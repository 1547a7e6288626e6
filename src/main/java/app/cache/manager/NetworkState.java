package app.cache.manager;

/**
 * A polled view of the device's network, handed to the service state machine.
 */
public interface NetworkState {

    boolean isConnected();

    boolean hasNetworkType();

    /**
     * One of the ConnectivityManager TYPE_ values; only meaningful when hasNetworkType is true.
     */
    int getNetworkType();
}
