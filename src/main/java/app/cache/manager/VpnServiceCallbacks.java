/*
 * Declares the VPN service operations a controller can call: starting and stopping, state queries,
 * status and notification updates keyed by an id, transient messages with a duration, error
 * reporting and setting a priority.
 */
package app.cache.manager;

public interface VpnServiceCallbacks {
    boolean isRunning();
    void start();
    void updateFlags(int id, String title, String text, boolean forceShow, boolean clearable);
    void updateStatus(int id, String title, String text, boolean forceShow, boolean clearable, boolean sound, String link);
    void updateDetails(int id, String title, String text, int icon, int flags, boolean sound);
    void showMessage(CharSequence message, int duration);
    void stop();
    void reportError(String text);
    boolean isConnected();
    void setState(int id);
    void notifyResult(Object activity);
    void setPriority(int priority);
    void setStatusText(String text);
    void clearStatus();
    void refresh();
    boolean isPaused();
}
