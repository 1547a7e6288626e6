package app.engine.web.akamai;

import app.preferences.Callback;
import data.node.JsonParser;

/**
 * Fetches the content and threat blocks of the last 30 days and hands their total, an Integer,
 * to the callback; a failed fetch is logged and the callback is not called.
 */
public class AkamaiWebApiTask implements Runnable {
    public final AkamaiWebApi api;
    public final JsonParser parser;
    public final Callback callback;

    public AkamaiWebApiTask(AkamaiWebApi api, JsonParser parser, Callback callback) {
        this.api = api;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            long blocked = 0;
            for (com.velledex.common.config.AkamaiWebApiConfig.WebApiRequestConfig req
                    : new com.velledex.common.config.AkamaiWebApiConfig.WebApiRequestConfig[] {
                            api.config.getContentBlockedCount(), api.config.getThreatBlockedCount()}) {
                blocked += AkamaiWebApi.sumCounts(parser.getAs(api.request(req, req.getUrl(), null), com.google.gson.JsonElement.class));
            }
            callback.callback(Integer.valueOf((int) blocked));
        } catch (Exception e) {
            AkamaiWebApi.LOG.error("AKAM: blocked count", e);
        }
    }
}
