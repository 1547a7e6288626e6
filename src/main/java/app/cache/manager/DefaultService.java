/*
 * An empty AppService implementation that Dagger can build with no dependencies.
 */
package app.cache.manager;

import javax.inject.Inject;

public class DefaultService implements AppService {

    @Inject
    public DefaultService() {
    }

}
