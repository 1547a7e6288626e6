/*
 * Holds a resource's name, path, URL and secure flag, fixed at construction, plus a mutable etag
 * that starts null and a length that starts at 0.
 */
package app.resource;

import com.velledex.utilities.logging.MoboLogger;

import java.net.URL;

import org.slf4j.Logger;

public class ResourceInfo {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ResourceInfo.class.getSimpleName());

    public final String name, path;
    public String etag = null;
    public long length = 0;
    public final boolean secure;
    public final URL url;

    public ResourceInfo(String name, String path, URL url, boolean secure) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.secure = secure;
    }
}
