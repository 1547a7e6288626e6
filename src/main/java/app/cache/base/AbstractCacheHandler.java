package app.cache.base;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import app.http.headers.HttpMarker;

import org.slf4j.Logger;

/**
 * The base class for cache handlers.
 */
public abstract class AbstractCacheHandler implements HttpMarker
{
	public static final Logger LOG = MoboLogger.INSTANCE
			.getLogger(AbstractCacheHandler.class.getSimpleName());

	/**
	 * Not set by this class; callers decide its meaning.
	 */
	public boolean active;
	/**
	 * Indicates if MITM verification is enabled.
	 */
	public final boolean verifyMitm = MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM();

	public CacheState state = new CacheState();
	public boolean started = false;
	public boolean finished = false;

	public AbstractCacheHandler()
	{
		// Replaces the instance made by the field initializer, so each handler starts with its own
		// new CacheState.
		state = new CacheState();
	}

	/**
	 * Method of running the actual Cache Handler.
	 */
	public abstract void execute();

	public void finish()
	{
		// Only sets the flag; starting and stopping work is left to subclasses.
		finished = true;
	}
}
