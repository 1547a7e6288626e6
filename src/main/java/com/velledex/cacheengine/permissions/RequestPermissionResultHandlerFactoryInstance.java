package com.velledex.cacheengine.permissions;

import app.core.di.permissions.AkaFlowCallback;

/**
 * Singleton holding the RequestPermissionResultHandler factory.
 */
public enum RequestPermissionResultHandlerFactoryInstance {
    INSTANCE;

    private AkaFlowCallback factory;
    private Object factoryLock = new Object();

    {
        // Default callback, used until setFactory replaces it.
        factory = new AkaFlowCallback();
    }

    /**
     * Guarded by factoryLock so a factory set on one thread is visible to readers on others.
     */
    public AkaFlowCallback getFactory() {
        synchronized (factoryLock) {
            return factory;
        }
    }

    public void setFactory(AkaFlowCallback factory) {
        synchronized (factoryLock) {
            this.factory = factory;
        }
    }
}
