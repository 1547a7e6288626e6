package app.cache.manager;

/**
 * A service the injection graph hands out; DefaultService is the one with no behaviour. It is the
 * ServiceHost the graph hands to ServiceConfigHolder (DevicePlatformFactory).
 */
public interface AppService extends agent.console.ServiceHost {
}
