/*
 * Receives MMC registration events from a Guava EventBus through its @Subscribe handler and passes
 * each one to the stored host, cast to ValroVoPreloadManager. An instance gets events only after
 * it is registered with a bus.
 */
package agent.console;

import com.velledex.manager.statistics.MmcRegistrationEvent;

import app.cache.di.ValroVoPreloadManager;
import com.google.common.eventbus.Subscribe;

// =============================================================================

/**
 * Forwards MMC registration events to the service host.
 */
public class RegistrationListener
{

    // -------------------------------------------------------------------------

    public ServiceHost host;

    // -------------------------------------------------------------------------

    /**
     * Constructor
     */
    public RegistrationListener(final ServiceHost host)
    {
        // The type is not checked here, so a host that is not a ValroVoPreloadManager is accepted,
        // but each later event delivery then throws ClassCastException.
        this.host = host;
    }

    // ========================================================================

    @Subscribe
    public void onEvent(final MmcRegistrationEvent event)
    {
        ((ValroVoPreloadManager) host).onMmcRegistrationEventChanged(event);
    } // onEvent method

    // ========================================================================

} // RegistrationListener class
