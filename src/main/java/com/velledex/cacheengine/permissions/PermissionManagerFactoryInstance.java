package com.velledex.cacheengine.permissions;

import app.core.di.permissions.PermissionFactory;
import app.core.di.permissions.PermissionManagerFactory;

/**
 * Singleton holding the permission manager factory.
 */
public enum PermissionManagerFactoryInstance {
    /**
     * Enum singleton: one instance per process, created lazily and thread-safely by the JVM.
     */
    INSTANCE;

    private PermissionManagerFactory factory;
    /**
     * All reads and writes of the factory go through this lock, so a replacement set on one thread
     * is seen by getFactory on others.
     */
    private Object factoryLock = new Object();

    {
        // Default implementation, used until setFactory replaces it.
        factory = new PermissionFactory();
    }

    /**
     * Returns currently assigned permission manager implementation.
     */
    public PermissionManagerFactory getFactory() {
        synchronized (factoryLock) {
            return factory;
        }
    }

    /**
     * Assigns new permission manager implementation.
     *
     * @param factory permission manager implementation.
     */
    public void setFactory(PermissionManagerFactory factory) {
        synchronized (factoryLock) {
            this.factory = factory;
        }
    }
}
