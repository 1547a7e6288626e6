/*
 * Holds a list of ConfigMap listeners; the list is created with the object and, being final, is
 * never replaced.
 */
package app.cache.listeners;

import com.velledex.utilities.logging.MoboLogger;

import app.cache.ConfigMap;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class CacheListeners {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheListeners.class.getSimpleName());
    public final List<ConfigMap> listeners = new LinkedList<ConfigMap>();
}
