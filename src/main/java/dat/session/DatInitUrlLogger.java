package dat.session;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs the URL used for DAT init.
 */
public final class DatInitUrlLogger implements Consumer<String> {
    public static final DatInitUrlLogger INSTANCE = new DatInitUrlLogger();

    @Override
    public final void accept(String url) {
        // Logs only; the URL passes through unchanged to whatever stream this consumer observes.
        Log.i("URL DoDatInit", "url: " + url);
    }
}
