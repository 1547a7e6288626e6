package app.cache.manager;

/**
 * A service the injection graph hands out (as the device platform, the ServiceHost that
 * ServiceConfigHolder takes); DefaultService is the one with no behaviour.
 */
public interface AppService extends agent.console.ServiceHost {
}
