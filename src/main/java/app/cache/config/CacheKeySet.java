/*
 * Keeps cache keys as strings in one public hash set that callers read and change directly; adding
 * an existing key has no effect, iteration order is unspecified and nothing synchronizes access.
 */
package app.cache.config;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Holds a set of cache keys.
 */
public class CacheKeySet {


    // object fields ---------------------------------------------------------------------------


    public final static Logger logger = MoboLogger.INSTANCE.getLogger(CacheKeySet.class.getSimpleName());

    public final Set<String> keys = new HashSet<String>();


    // constructors ----------------------------------------------------------------------------


    public CacheKeySet() {
        new HashMap<>();
    }
    
}
