/*
 * Callback that receives a list result, possibly off the UI thread. It forwards the list to
 * CharSequenceArrayUpdater through runOnUiThread.
 */
package f.e.m.n3.safeweb;

import android.app.Activity;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;

import app.preferences.Callback;

import java.util.List;

public class ListResultHandler implements Callback {
    public final SimpleSafeWebPreferenceFragment.SafeWebPreferenceHost host;

    public ListResultHandler (SimpleSafeWebPreferenceFragment.SafeWebPreferenceHost host) {
        this.host = host;
    }

    @Override
    public void callback(final Object object) {
        final List list = (List) object;
        final Activity activity = this.host.fragment.getActivity();
        // When the fragment is detached, getActivity returns null and the result is dropped
        // without an update.
        if (activity != null) {
            activity.runOnUiThread(new CharSequenceArrayUpdater(this, list));
        }
    }
}
