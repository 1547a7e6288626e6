package com.velledex.cacheengine.permissions;

import app.permissions.PermissionFactory;
import app.permissions.EmptyPermissionHandler;

/**
 * Singleton holding the permission manager factory.
 */
public enum PermissionManagerFactoryInstance {
    /**
     * Enum singleton: one instance per process, created lazily and thread-safely by the JVM.
     */
    INSTANCE;

    private EmptyPermissionHandler factory;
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
    public EmptyPermissionHandler getFactory() {
        synchronized (factoryLock) {
            return factory;
        }
    }

    /**
     * Assigns new permission manager implementation.
     *
     * @param factory permission manager implementation.
     */
    public void setFactory(EmptyPermissionHandler factory) {
        synchronized (factoryLock) {
            this.factory = factory;
        }
    }
}
