package app.cache.manager;

/**
 * A service the injection graph hands out; DefaultService is the one with no behaviour.
 */
public interface AppService extends agent.console.ServiceHost {
}
