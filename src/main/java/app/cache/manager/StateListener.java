/*
 * Callbacks for a toggle, start, stop and error reports.
 */
package app.cache.manager;

public interface StateListener {
    boolean onToggle(boolean checking);

    public void onStart();

    public void onStop();

    public void onError(String errorMessage);
}
