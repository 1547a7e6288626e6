/*
 * Wraps one configuration object in a final public field that only the constructor sets.
 */
package app.preferences;

import com.velledex.common.config.MoboConfig;

/**
 * Holds the application configuration.
 */
public class ConfigHolder {
    public final MoboConfig config;

    public ConfigHolder(MoboConfig config) {
        this.config = config;
    }
}
