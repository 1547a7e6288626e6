package app.cache.manager;

/**
 * Callbacks from the VPN service to its UI and controller layer; the parameter meanings are set by
 * the implementations.
 */
public interface VpnServiceCallbacks {
    boolean isRunning();
    void start();
    void updateFlags(int bmap, String id, String title, boolean enabled, boolean hasReason);
    void updateStatus(int id, String title, String value, boolean isGood, boolean hasParams, boolean isFound, String notice);
    void updateDetails(int id, String title, String subtitle, int flags, int param1, boolean param2);
    void showMessage(CharSequence message, int duration);
    void stop();
    void reportError(String text);
    boolean isConnected();
    void setState(int state);
    void notifyResult(Object message);
    void setPriority(int priority);
    void setStatusText(String text);
    void clearStatus();
    void refresh();
    boolean isPaused();
}
