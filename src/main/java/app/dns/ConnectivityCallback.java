/*
 * Takes a Boolean connectivity result for one connection type and, depending on it, either reports
 * no connectivity for all types to the address provider or asks the provider to restart.
 * Afterwards it clears the recreating flag for its own type.
 */
package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;

import app.preferences.Callback;

public class ConnectivityCallback implements Callback {
    public final DnsRouter service;
    public final ConnectionType connectionType;

    public ConnectivityCallback(DnsRouter service, ConnectionType connectionType) {
        this.service = service;
        this.connectionType = connectionType;
    }

    @Override
    public void callback(Object v) {
        Boolean hasConnectivity = (Boolean)v;

        try {
            // A null value takes the restart branch, the same as false.
            if (hasConnectivity != null && hasConnectivity) {
                DnsRouter.LOG.error("No connectivity with " +
                        service.networkState.getConnectionType() + " reader, not restarting");
                service.addressProvider.onNoConnectivity(ConnectionType.ALL);
            } else {
                DnsRouter.LOG.error(service.networkState.getConnectionType() +
                        " has connectivity but reader bad, restarting VPN");
                service.addressProvider.restart("Recreated DNS excessively",0, true, false);
            }
        } finally {
            // Cleared in finally, at the slot indexed by the enum ordinal, so the flag is reset
            // even if logging or the provider call throws.
            service.recreating[connectionType.ordinal()].set(false);
        }
    }
}
