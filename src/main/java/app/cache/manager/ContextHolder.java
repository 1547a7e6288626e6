/*
 * Keeps an Android Context given at construction in a final field, alongside a static logger named
 * after the class.
 */
package app.cache.manager;

import android.content.Context;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class ContextHolder {
	public static final Logger log = MoboLogger.INSTANCE.getLogger(ContextHolder.class.getSimpleName());

	public final Context context;

	public ContextHolder(Context context) {
		this.context = context;
	}
}
