/*
 * Wraps one connection type in a final field; null is accepted unchecked.
 */
package app.preferences;

import com.velledex.agent.messaging.model.ConnectionType;

public class ConnectionTypeHolder {

    public final ConnectionType connectionType;

    public ConnectionTypeHolder(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
}
