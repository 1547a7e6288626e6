/*
 * A Dagger factory that returns a new DefaultService on each get(); INSTANCE is a shared,
 * stateless factory.
 */
package app.cache.manager;

import dagger.internal.Factory;

public final class DefaultServiceFactory implements Factory<DefaultService> {
    @Override
    public DefaultService get() {
        return new DefaultService();
    }

    public static final DefaultServiceFactory INSTANCE = new DefaultServiceFactory();
}
