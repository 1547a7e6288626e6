package app.cache.manager;

/**
 * Apps that asked, through EventNotificationManagerProvider, to be told about engine events; the
 * engine broadcasts each event to every registered app.
 */
public interface EventNotificationRegistry {

    void register(String packageName);

    void unregister(String packageName);

    Iterable<String> getRegisteredPackages();

    Iterable<String> getActions();
}
