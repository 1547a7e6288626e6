package app.network.captiveprobe;

import app.preferences.Callback;

/**
 * Called with the bytes a cache reader wrote: cached bytes count as app data flowing on the
 * handler (the flag setWriteEnabled resets).
 */
public class ResetFlagCallback implements Callback<Long> {
    public final PassThroughHandler handler;

    public ResetFlagCallback(PassThroughHandler handler) {
        this.handler = handler;
    }

    @Override
    public void callback(Long bytes) {
        if (bytes != null && bytes > 0) {
            handler.dataFlowed = true;
        }
    }
}
