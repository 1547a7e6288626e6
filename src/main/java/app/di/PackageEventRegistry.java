package app.di;

import app.cache.manager.EventNotificationRegistry;
import app.preferences.PreferenceService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The apps registered through EventNotificationManagerProvider for engine events; each registered
 * name is also the broadcast action it is told on.
 */
public class PackageEventRegistry implements EventNotificationRegistry {
    public final PreferenceService preferences;
    public final Set<String> packages = new LinkedHashSet<>();

    public PackageEventRegistry(PreferenceService preferences) {
        this.preferences = preferences;
    }

    @Override
    public synchronized void register(String packageName) {
        packages.add(packageName);
    }

    @Override
    public synchronized void unregister(String packageName) {
        packages.remove(packageName);
    }

    @Override
    public synchronized Iterable<String> getRegisteredPackages() {
        return new ArrayList<>(packages);
    }

    @Override
    public Iterable<String> getActions() {
        return getRegisteredPackages();
    }
}
