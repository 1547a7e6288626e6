/*
 * Holds no state and is only passed to the SaveNetworkDetails constructor.
 */
package dat.session.network;

public class NetworkSaveContext {

    public NetworkSaveContext() {
    }
}
