/*
 * Copies a response, turning a 200 into a 304 with the registered reason phrase for 304. The
 * headers, passed as text, and the body are kept. Any other status code and its reason phrase are
 * copied unchanged. Both static helpers run inside the super call and each evaluates
 * updateResponse on the same input, so the code and the phrase agree.
 */
package com.velledex.cache.util;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import app.http.client.status.StatusReasons;
import app.util.text.TextBuilders;

import java.text.ParseException;

import org.slf4j.Logger;

public class MoboCachedHttpResponse extends HttpResponse {

    private static final long serialVersionUID = 3427077353144319334L;
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MoboCachedHttpResponse.class.getName());
    /**
     * Looked up once, when the class loads.
     */
    private static final String REASON_PHRASE=StatusReasons.INSTANCE.getReason(304);

    public MoboCachedHttpResponse(HttpResponse copyFrom) throws ParseException {
        super(processStatusCode(copyFrom), processReasonPhrase(copyFrom), copyFrom.getHeaders().toString(), copyFrom.getBody());
    }

    private static String processReasonPhrase(HttpResponse copyFrom) {
        boolean update=updateResponse(copyFrom);
        if( update ) {
            TextBuilders.debugBuilder(TextBuilders.newStringBuilder("Updating reason phrase from=").
                    append(copyFrom.getStatusLine().getReasonPhrase()).
                    append(" to="), REASON_PHRASE, LOGGER);
        }
        // Example: a 200 becomes 304 with REASON_PHRASE, while a 404 keeps its own phrase.
        return update ? REASON_PHRASE : copyFrom.getStatusLine().getReasonPhrase();
    }

    private static int processStatusCode(HttpResponse copyFrom) {
        boolean update=updateResponse(copyFrom);
        if( update ) {
            LOGGER.debug(TextBuilders.newStringBuilder("Updating status code from=").
                    append(copyFrom.getStatusLine().getStatusCode()).
                    append(" to=").
                    append(304).toString());
        }
        return (update ? 304 : copyFrom.getStatusLine().getStatusCode());
    }

    private static boolean updateResponse(HttpResponse hResponse) {
        return hResponse.getStatusLine().getStatusCode() == 200;
    }
}
