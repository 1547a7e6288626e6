/*
 * A single-method callback interface that receives two boolean flags and a Callback for a String.
 */
package app.cache.manager;

import app.preferences.Callback;

public interface ResultCallback {
	void onResult(boolean enabling, Callback<String> callback, boolean url);
}
