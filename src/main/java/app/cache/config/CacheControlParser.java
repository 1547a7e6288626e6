/*
 * Reads the Cache-Control header of a response once, in the constructor, and leaves the result in
 * public fields: whether a bare no-cache directive appeared, and which header names a quoted
 * no-cache list names. The header is scanned twice, first as one value split on commas and
 * trimmed, then through every Cache-Control value with a regular expression.
 */
package app.cache.config;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheControlParser {

    /**
     * Set only by an unqualified no-cache token; a token such as no-cache="Set-Cookie" fails the
     * whole-token match and leaves this false.
     */
    public boolean hasNoCache = false;
    /**
     * The greedy leading .* makes find settle on the last quoted no-cache list in a value; group 1
     * captures the text between the quotes.
     */
    public static final Pattern NO_CACHE_PATTERN = Pattern.compile("(?i).*no-cache=\"([^\"]+)\"");
    public List<String> noCacheFields = null;

    public CacheControlParser(HttpResponse httpResponse) {
        String maxAgeStr = null;
        String[] flagArr;

        // the MOBO_MAXAGE value is read but not used
        HttpHeaders.HttpHeaderType key = HttpHeaders.HttpHeaderType.MOBO_MAXAGE;
        httpResponse.getHeaders().getValue(key);

        key = HttpHeaders.HttpHeaderType.CACHE_CONTROL;
        String value = httpResponse.getHeaders().getValue(key);
        if (value != null) {
            flagArr = value.split(",");
            for (String flag : flagArr) {
                flag = flag.trim();
                if (flag.matches("(?i)max-age.*") && (flag.indexOf('=') != -1)) {
                    maxAgeStr = flag.substring(flag.indexOf('=') + 1);
                } else if (flag.matches("(?i)no-cache")) {
                    hasNoCache = true;
                } else if (flag.matches("(?i)must-revalidate")) {
                    // must-revalidate is recognized but not acted upon
                } else if (flag.matches("(?i)s-maxage.*") && (flag.indexOf('=') != -1)) {
                    maxAgeStr = flag.substring(flag.indexOf('=') + 1);
                }
            }
        }

        HttpHeaders httpHeaders = httpResponse.getHeaders();
        if (httpHeaders != null) {
            List<String> cacheControlValues = httpHeaders.getValues(HttpHeaders.HttpHeaderType.CACHE_CONTROL);
            if (cacheControlValues != null) {
                for (String headerValue : cacheControlValues) {
                    Matcher matcher = NO_CACHE_PATTERN.matcher(headerValue);
                    if (matcher.find()) {
                        // Names are split on commas but not trimmed, so no-cache="Set-Cookie, Age"
                        // yields "Set-Cookie" and " Age".
                        String values[] = matcher.group(matcher.groupCount()).split(",");
                        for (String cacheControlValue : values) {
                            // Created on the first name found, so the field stays null rather than
                            // empty when no list is present; names from several header values
                            // build up in order.
                            if (noCacheFields == null) {
                                noCacheFields = new LinkedList<String>();
                            }
                            noCacheFields.add(cacheControlValue);
                        }
                    }
                }
            }
        }

    }

}
