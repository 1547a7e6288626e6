package app.client;

/**
 * Marker for the store of seen Wi-Fi access points (NetworkAccessPointDao).
 */
public interface AccessPointStore {
}
