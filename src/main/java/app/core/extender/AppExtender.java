package app.core.extender;

/**
 * An account's own extension to the request handlers, named by class in the account's app config;
 * the cache answers a canned POST through one of its named handlers.
 */
public interface AppExtender {

    void invokeHandler(String handlerName);
}
