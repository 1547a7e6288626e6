package app.network.captiveprobe;

import app.preferences.Callback;

/**
 * Called when a cached response has been served in full: completes the request for a pipelined
 * client, as the handler does for a response from the network.
 */
public class PipelineCallback implements Callback<Void> {
    public final PassThroughHandler handler;

    public PipelineCallback(PassThroughHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callback(Void passedValue) {
        handler.onProgress(null, 0);
    }
}
