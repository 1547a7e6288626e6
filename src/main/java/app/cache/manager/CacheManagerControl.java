/*
 * Lists lifecycle and status operations for the control that AbstractCacheManager holds as
 * prefsUpdater. The manager calls connect() just before disabling the client for too many
 * unexpected initializations.
 */
package app.cache.manager;

public interface CacheManagerControl {
    public void clearState();

    public void connect();

    public void disconnect();

    public boolean isRunning();

    public boolean hasUnexpectedShutdown();

    public void pause();

    public boolean isConnected();

    public String getVersion();

    public boolean isEnabled();

    public void resume();

    public void flush();

    public boolean isPaused();

    public boolean isAvailable();

    public void getStatus();
}
