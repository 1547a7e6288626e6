/*
 * Applies a boolean bonding toggle to a pass-through handler. True sets the handler's connection
 * type to the one captured at construction; false sets its bond mode to WIFI_BONDING_DISABLED.
 */
package app.cache.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.PathManager;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;

import app.network.captiveprobe.PassThroughHandler;
import app.preferences.Callback;

public class BondModeCallback implements Callback {
    public final ConnectionType connectionType;
    public final PassThroughHandler target;

    public BondModeCallback(PathManager manager, PassThroughHandler target, ConnectionType connectionType) {
        this.target = target;
        this.connectionType = connectionType;
    }

    @Override
    public void callback(Object arg) {
        // A non-Boolean argument throws ClassCastException. A null argument or a null target makes
        // the call do nothing.
        Boolean enabled = (Boolean) arg;
        if (enabled == null) {
            return;
        }
        if (target == null) {
            return;
        }
        if (enabled) {
            target.connectionType = connectionType;
        } else {
            target.setBondMode(DomainStatisticTableDefinition.BondMode.WIFI_BONDING_DISABLED);
        }
    }
}
