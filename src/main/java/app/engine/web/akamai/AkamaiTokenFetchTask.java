package app.engine.web.akamai;

import app.preferences.Callback;
import data.node.JsonParser;

/**
 * Fetches the client's protection profile and hands it to the callback as a WifiStatusInfo; a
 * failed fetch is logged and the callback is not called.
 */
public class AkamaiTokenFetchTask implements Runnable {
    public final AkamaiWebApi api;
    public final JsonParser parser;
    public final Callback callback;

    public AkamaiTokenFetchTask(AkamaiWebApi api, JsonParser parser, Callback callback) {
        this.api = api;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            String profile = api.request(api.config.getProtectionLevel(), api.config.getProtectionLevel().getUrl(), null);
            callback.callback(parser.getAs(profile, WifiStatusInfo.class));
        } catch (Exception e) {
            AkamaiWebApi.LOG.error("AKAM: protection level", e);
        }
    }
}
