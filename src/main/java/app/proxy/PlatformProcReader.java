package app.proxy;

/**
 * The reader of the connection owners (the graph's ProxyServer, UidResolver) as the VPN service
 * starts and stops it.
 */
public interface PlatformProcReader {
    void start();

    void stop();

    void setLimit(int limit);
}
