package app.engine.web.akamai;

import app.preferences.Callback;
import data.node.JsonParser;

/**
 * Looks up the categories blocked under a profile token and hands them to the callback as a
 * list of names; a failed lookup is logged and the callback is not called.
 */
public class TokenLookupTask implements Runnable {
    public final AkamaiWebApi api;
    public final String token;
    public final JsonParser parser;
    public final Callback callback;

    public TokenLookupTask(AkamaiWebApi api, String token, JsonParser parser, Callback callback) {
        this.api = api;
        this.token = token;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            String categories = api.request(api.config.getBlockedCategories(), api.config.getBlockedCategories().getUrl() + token, null);
            callback.callback(parser.getList(categories, String.class));
        } catch (Exception e) {
            AkamaiWebApi.LOG.error("AKAM: blocked categories", e);
        }
    }
}
