/*
 * Runnable that writes the blocked-items count as text into the activity's itemsBlocked view. It
 * is meant for the UI thread, where view updates must happen.
 */
package f.e.m.n3.safeweb;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;

public class ItemsBlockedUpdater implements Runnable {
    public final SimpleSafeWebActivity.SafeWebActivityHost host;
    public final Integer count;

    public ItemsBlockedUpdater (SimpleSafeWebActivity.SafeWebActivityHost host, Integer count) {
        this.host = host;
        this.count = count;
    }

    @Override
    public void run() {
        // String.valueOf picks the Object overload, so a null count is shown as "null".
        this.host.activity.itemsBlocked.setText(String.valueOf(this.count));
    }
}
