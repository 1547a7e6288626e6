/*
 * Enum singleton holding a replaceable PermissionHandlerFactory created when the enum initializes;
 * getFactory and setFactory lock on the same object, so a replacement is seen by later reads on
 * any thread.
 */
package com.velledex.cacheengine.permissions;

import app.permissions.PermissionHandlerFactory;

/**
 * Singleton holding the RequestPermissionResultHandler factory.
 */
public enum RequestPermissionResultHandlerFactoryInstance {
    INSTANCE;

    private PermissionHandlerFactory factory;
    private Object factoryLock = new Object();

    {
        factory = new PermissionHandlerFactory();
    }

    public PermissionHandlerFactory getFactory() {
        synchronized (factoryLock) {
            return factory;
        }
    }

    public void setFactory(PermissionHandlerFactory factory) {
        synchronized (factoryLock) {
            this.factory = factory;
        }
    }
}
