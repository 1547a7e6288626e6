/*
 * Background task that sets the cache-clear flag in the preload settings' preferences and returns
 * true. It does no clearing itself, so another part of the program must read the flag to act on
 * it.
 */
package app.cache.di;

import android.os.AsyncTask;

import com.melvinor.welviza.preload.PreloadSettings;
import com.velledex.utilities.MelvinorPreference;

public class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {

    public final PreloadSettings settings;

    public ClearCacheTask(final PreloadSettings preloadSettings) {
        super();
        settings = preloadSettings;
    }

    @Override
    public Boolean doInBackground(final Void... params) {
        settings.preferences.putBoolean(MelvinorPreference.CACHE_CLEAR_FLAG, true);
        return true;
    }
}
