/*
 * Decides once, at construction, whether a cached response may be served without revalidation, and
 * keeps the inputs and timings it used. It combines the response's Expires, ETag, Last-Modified
 * and Cache-Control headers with the request's Cache-Control, the cache options and an optional
 * override max-age. When allowed, it also uses a heuristic lifetime from Last-Modified or the
 * session revalidation interval. Private options make the response fresh at once. Otherwise
 * revalidation directives can force stale and an unbounded max-stale forces fresh. The remaining
 * path derives a lifetime in seconds, adjusts it by min-fresh and max-stale, and compares it with
 * the age since timeInMillis.
 */
package app.cache.config;

import com.velledex.cache.validation.SessionResourceValidator;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import org.slf4j.Logger;

public class ResponseFreshness {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ResponseFreshness.class.getSimpleName());


    /**
     * Effective max-age in seconds.
     */
    public final String maxAgeSeconds;

    /**
     * Url being loaded.
     */
    public final String requestUrl;



    /**
     * Response "Cache-Control: no-cache".
     */
    public final boolean noCache;

    /**
     * Response "Cache-Control: must-revalidate".
     */
    public final boolean mustRevalidate;

    /**
     * ETag, Expires and Last-Modified hold the raw header text, or null when the response lacks
     * that header.
     */
    public final String etag;

    public final String expires;

    public final String lastModified;

    /**
     * True when any of Expires, ETag or Last-Modified is present, so Expires alone counts.
     */
    public final boolean hasValidators;

    /**
     * Assigned on every constructor path and never changed afterwards.
     */
    public final boolean fresh;

    /*--- members for use in freshness heuristics ---*/

    public final CacheOptions cacheSettings;

    public final Account account;

    /**
     * Captured from global configuration when the object is created, before the constructor body
     * runs.
     */
    public final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

    /**
     * Override the max age in the request.
     */
    public final Long overrideMaxAge;

    /**
     * Response date in millis, set when the Expires header is used.
     */
    public long dateTime = 0L;

    /**
     * Last-Modified time in millis, set when heuristics are used.
     */
    public long lastModifiedTime = 0;

    /**
     * Expires time in millis.
     */
    public long expiresTime = 0;

    /**
     * Set to true if heuristic used.
     */
    public boolean usedHeuristic = false;

    /*-------------------------------------------------------------------*
     * Constructors
     *-------------------------------------------------------------------*/

    public ResponseFreshness(HttpRequest request, HttpResponse httpResponse,
            CacheOptions cacheSettings,
            long timeInMillis, Account account, String requestUrl, Long overrideMaxAge, AppConfig config, boolean heuristicsAllowed, SessionResourceValidator sessionManager) {
        this.cacheSettings = cacheSettings;
        this.expires = httpResponse.getHeaders().getValue(HttpHeaderType.EXPIRES);
        this.etag = httpResponse.getHeaders().getValue(HttpHeaderType.ETAG);
        this.lastModified =  httpResponse.getHeaders().getValue(HttpHeaderType.LAST_MODIFIED);
        this.hasValidators = (this.expires != null || this.etag != null || this.lastModified != null);


        this.overrideMaxAge = overrideMaxAge;
        if (overrideMaxAge != null) {
            LOG.debug("overrideMaxAge=" + overrideMaxAge.longValue());
        }

        String responseMaxAge = null;
        String responseSMaxAge = null;
        boolean responseNoCache = false;
        boolean responseMustRevalidate = false;
        String cacheControl = httpResponse.getHeaders().getValue(HttpHeaderType.CACHE_CONTROL);
        if (cacheControl != null) {
            // Directives are matched case-insensitively after trimming, and a repeated directive
            // keeps its last value. No-cache and must-revalidate count only in their bare form, so
            // a no-cache with a field-name list is ignored.
            String[] directives = cacheControl.split(",");
            for (String directive : directives) {
                directive = directive.trim();
                if (directive.matches("(?i)max-age.*") && (directive.indexOf('=') != -1)) {
                    // The value is everything after the first equals sign, kept as text; for
                    // max-age=600 it is 600.
                    responseMaxAge = directive.substring(directive.indexOf('=') + 1);
                } else if (directive.matches("(?i)no-cache")) {
                    responseNoCache = true;
                } else if (directive.matches("(?i)must-revalidate")) {
                    responseMustRevalidate = true;
                } else if (directive.matches("(?i)s-maxage.*") && (directive.indexOf('=') != -1)) {
                    responseSMaxAge = directive.substring(directive.indexOf('=') + 1);
                }
            }
        }

        // if request-header has a max-age set, check to see if the age of the
        // resource is under that.
        String requestMaxAge = null;
        String requestMinFresh = null;
        String requestMaxStale = null;
        boolean requestMaxStaleUnbounded = false;
        // Only max-age, min-fresh and max-stale are read from the request; other request
        // directives have no effect here. A bare max-stale means any staleness is accepted.
        cacheControl = request.getHeaders().getValue(HttpHeaderType.CACHE_CONTROL);
        if (cacheControl != null) {
            String[] directives = cacheControl.split(",");
            for (String directive : directives) {
                directive = directive.trim();
                if (directive.matches("(?i)max-age.*") && (directive.indexOf('=') != -1)) {
                    requestMaxAge = directive.substring(directive.indexOf('=') + 1);
                } else if (directive.matches("(?i)min-fresh.*") && (directive.indexOf('=') != -1)) {
                    requestMinFresh = directive.substring(directive.indexOf('=') + 1);
                } else if (directive.matches("(?i)max-stale.*")) {
                    if (directive.indexOf('=') != -1) {
                        requestMaxStale = directive.substring(directive.indexOf('=') + 1);
                    } else {
                        requestMaxStaleUnbounded = true;
                    }
                }
            }
        }

        // A request max-age that is not longer than the response max-age replaces it.
        if ((requestMaxAge != null) && (parseAgeSeconds(requestMaxAge) <= parseAgeSeconds(responseMaxAge))) {
            // Example: response max-age=600 and request max-age=60 give 60, since 60 <= 600. With
            // no response max-age, parseAgeSeconds returns 0, so a request max-age of 60 is
            // ignored and only max-age=0 would apply.
            if (LOG.isInfoEnabled())
                LOG.info("Overriding max-age with request max-age: request_maxAge=" + requestMaxAge
                    + " response_maxAge=" + responseMaxAge + " url=" + requestUrl);
            responseMaxAge = requestMaxAge;
        }

        // Precedence: the override wins, then response s-maxage, then the possibly replaced
        // max-age, so s-maxage also beats a shorter request max-age. The result stays null when
        // none is set.
        this.maxAgeSeconds = (overrideMaxAge == null) ? responseSMaxAge != null ? responseSMaxAge : responseMaxAge
                : overrideMaxAge.toString();
        this.noCache = responseNoCache;
        this.mustRevalidate = responseMustRevalidate;

        this.account = account;
        this.requestUrl = requestUrl;

        // Diagnostic dump for private responses to POST requests; it reads the request body only
        // when debug logging is on.
        if (LOG.isDebugEnabled() && cacheSettings.isPrivate
                && request.getRequestLine().method.equals("POST")) {
            String bodyString = request.getBodyString();
            LOG.debug(new StringBuilder("Forward/back button set\nforceReloadIfNoExpiration  =")
                    .append(cacheSettings.mustRevalidate)
                    .append("\nexpiresMissing             =")
                .append(expires == null || expires.length() == 0)
                    .append("\nlastModifiedMissing        =")
                .append(lastModified == null || lastModified.length() == 0)
                    .append("\nrequest:\nmethod                     =")
                .append(request.getRequestLine().method)
                    .append("\npath                       =")
                .append(request.getRequestLine().path)
                    .append("\nrequestBodyLen             =")
                .append(bodyString == null ? 0 : bodyString.length()).toString());
        }

        // If this is in a forward/back button, then hardfresh.
        if (cacheSettings.isPrivate) {

            // Private cache options make the response fresh without looking at any header, and
            // leave the timing fields at zero.
            fresh = true;
        } else {
            // An override max-age skips the revalidation checks.
            if (overrideMaxAge == null) {
                // Response no-cache or must-revalidate, or the noStore option, make the response
                // stale at once. The return skips max-stale and all lifetime work.
                if (responseMustRevalidate || responseNoCache || cacheSettings.noStore) {

                    fresh = false;
                    return;

                } else if (cacheSettings.mustRevalidate) {
                    // Neither Expires nor Last-Modified: stale.
                    if (expires == null || expires.length() == 0) {
                        // With the mustRevalidate option, a response lacking both a non-empty
                        // Expires and a non-empty Last-Modified is stale. Either one alone lets
                        // the checks continue.
                        if (lastModified == null || lastModified.length() == 0) {

                            fresh = false;
                            return;
                        }
                    }
                }

            }

            // If user set max-stale without a value, use stale content always
            if (requestMaxStaleUnbounded) {

                // Reached only after the revalidation checks pass, so an unbounded max-stale
                // cannot make a no-cache response fresh.
                fresh = true;
                return;
            }

            long timeLimitSeconds = 0;
            try {
                if(maxAgeSeconds != null) {
                    // Max-age takes priority over Expires. Expires is used only when no max-age,
                    // s-maxage or override exists.
                    timeLimitSeconds = Long.parseLong(maxAgeSeconds); // in seconds
                } else {
                    if (expires != null) {
                        long expire;
                        expiresTime = expire = HttpDate.getTimeFromHttpDate(expires);

                        String resdate;
                        long date;
                        // Without a Date header, the caller's timeInMillis is used as the response
                        // date.
                        if ((resdate = httpResponse.getHeaders().getValue(HttpHeaderType.DATE)) == null) {
                            date = timeInMillis;
                        } else {
                            date = HttpDate.getTimeFromHttpDate(resdate);
                        }
                        dateTime = date;
                        // Example: an Expires one hour after Date gives 3,600,000 ms, so 3600
                        // seconds. An Expires earlier than Date gives a negative lifetime, which
                        // is stale.
                        timeLimitSeconds = (expire - date) / 1000L;
                    } else {

                        // The heuristic runs only when global configuration enables it for this
                        // URL and request and the caller allows heuristics. usedHeuristic is set
                        // before Last-Modified is parsed, so it is also true on the fallback path.
                        if (globalConfig.getUseHeuristicCacheLifetime(config.isUrlIgnoreCase(), this.requestUrl, request.getHeadersString(), request.getBodyString()) && heuristicsAllowed) { // freshness heuristics
                            try {
                                usedHeuristic = true;
                                long lastModifiedMillis = HttpDate
                                        .getTimeFromHttpDate(lastModified);
                                lastModifiedTime = lastModifiedMillis;
                                // The lifetime is a tenth of the time since Last-Modified:
                                // modified 10 days (864,000,000 ms) before timeInMillis gives
                                // 86,400 seconds, one day.
                                timeLimitSeconds = (timeInMillis - lastModifiedMillis) / 10 / 1000;
                            } catch (NullPointerException e) {
                                // Without a last-modified header, use the session revalidation interval
                                // to determine the freshness.
                                timeLimitSeconds = sessionManager.getRemainingLifetime(account, this.requestUrl, globalConfig.getSessionRevalidationIntervalHours());
                            }
                        } else {
                            // Not using freshness heuristics, so do not cache (default policy).
                            timeLimitSeconds = 0;
                        }

                    }
                }
            } catch (Throwable e) {
                // Could be a null pointer or format exception, if max-age or expires unusuable.
                timeLimitSeconds = 0;
            }
            // Age is measured from timeInMillis to now, and a timeInMillis in the future gives age
            // zero. Integer division drops partial seconds, so 1999 ms counts as 1 second.
            long elapsedTime = System.currentTimeMillis() - timeInMillis;
            if (elapsedTime < 0) {
                elapsedTime = 0;
            }
            long ageSeconds = elapsedTime / 1000L;


            // Adjust the lifetime based on our min-fresh request parameter.
            if ((requestMinFresh != null) && (parseAgeSeconds(requestMinFresh) < timeLimitSeconds)) {
                // Min-fresh is subtracted only when it is smaller than the lifetime, so it never
                // pushes the lifetime to zero or below. An unparsable value counts as 0.
                if (LOG.isInfoEnabled())
                    LOG.info("Request: min-fresh=" + requestMinFresh
                        + " old freshnessLifetime=" + timeLimitSeconds);
                timeLimitSeconds -= parseAgeSeconds(requestMinFresh);
            }

            // Adjust the lifetime based on our max-stale request parameter.
            if (requestMaxStale != null) {
                // Max-stale is added even when the lifetime came out as 0 from a parse failure, so
                // a response can still be fresh through it.
                if (LOG.isInfoEnabled())
                    LOG.info("Request: max-stale=" + requestMaxStale
                        + " old freshnessLifetime=" + timeLimitSeconds);
                timeLimitSeconds += parseAgeSeconds(requestMaxStale);
            }


            // Example: lifetime 300, min-fresh=100 and max-stale=50 give 250 seconds. An age of
            // 250 is then stale, because the comparison is strict.
            fresh = (timeLimitSeconds > ageSeconds);
        }

    }

    public String getEtag() {
        return etag;
    }

    public boolean isFresh() {
        return fresh;
    }

    public String getLastModified() {
        return lastModified;
    }

    public boolean hasLastModified() {
        // An empty Last-Modified counts as absent here, unlike in hasValidators.
        if (lastModified != null && lastModified.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasValidators() {
        return hasValidators;
    }

    /**
     * Parses a number of seconds, returning 0 if it cannot be parsed.
     *
     * @param val
     * @return
     */
    public final long parseAgeSeconds(String val) {
        // Null, blank or non-numeric input, and values outside the long range, all give 0;
        // negative numbers are returned as parsed.
        long rval = 0;
        try {
            rval = Long.parseLong(val);
        } catch (Exception e) {
            // Cannot parse so return 0.
            rval = 0;
        }
        return rval;

    }

}
