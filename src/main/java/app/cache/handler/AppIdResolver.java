/*
 * Declares mapping a string identifier to an int app id, with NotFoundException allowed when that
 * fails.
 */
package app.cache.handler;

import com.velledex.utilities.exceptions.NotFoundException;

public interface AppIdResolver {
	
  public int resolveAppId(final String identifier) throws NotFoundException;
}
