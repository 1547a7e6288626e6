package agent.console;

import com.velledex.manager.statistics.MmcRegistrationEvent;

import app.cache.di.ValroVoPreloadManager;
import app.eventbus.Subscribe;

// =============================================================================

/**
 * Forwards MMC registration events to the service host.
 */
public class DatResponseMapper
{

    // -------------------------------------------------------------------------

    public ServiceHost host;

    // -------------------------------------------------------------------------

    /**
     * Constructor
     */
    public DatResponseMapper(final ServiceHost host)
    {
        this.host = host;
    }

    // ========================================================================

    @Subscribe
    public void onEvent(final MmcRegistrationEvent event)
    {
        ((ValroVoPreloadManager) host).onMmcRegistrationEventChanged(event);
    } // onEvent method

    // ========================================================================

} // DatResponseMapper class
