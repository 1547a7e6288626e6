/*
 * Connection flags in volatile fields so writes are visible across threads; starts enabled with no
 * connection type.
 */
package agent.console;

import com.velledex.agent.messaging.model.ConnectionType;

public class ConnectionState {

    public volatile boolean enabled;

    public volatile ConnectionType connectionType;

    public ConnectionState() {
        this.enabled = true;
    }

    
}
