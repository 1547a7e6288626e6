/*
 * Decides whether a request, given as URL, header text and body text, satisfies a set of
 * regular-expression rules, and picks the first matching rule set from an array. Each instance
 * holds positive patterns for sub-path, headers and body, plus lists of negative patterns. A
 * request matches only if every configured positive pattern fully matches and no negative pattern
 * fully matches; the body pattern may instead be a prefix rule. Patterns are compiled in setters
 * or lazily on first use and cached in the instance, so compiled state and raw strings are kept
 * side by side.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class RequestMatcherConfig implements MoboConfigBase {

    private static final long serialVersionUID = 2053439614325606121L;

    /**
     * Configs are tried in array order and the first match wins, so more specific matchers must
     * come first. Matching uses allowMissing false, so a config with a component set rejects a
     * null input for it. A null array, an empty array or no match all end in NotFoundException,
     * whose message carries the three inputs.
     */
    public static RequestMatcherConfig getFirstMatch(final RequestMatcherConfig[] configs,
                                                     final boolean caseInsensitive, final String url, final String headers, final String body)
            throws NotFoundException {
        if (configs != null)
            for (final RequestMatcherConfig config : configs) {
                if (config.isMatch(caseInsensitive, url, headers, body)) {
                    return config;
                }
            }
        throw new NotFoundException(
                new StringBuilder("No match: url=").append(url)
                        .append(" headers=").append(headers)
                        .append(" body=").append(body)
                        .toString());
    }
    private String body;
    private String bodyStart;
    /**
     * Compiled form of body. isMatch reads it only when body is non-null, and both setters store a
     * compiled pattern whenever they leave body non-null.
     */
    private java.util.regex.Pattern bodyPattern;
    private String headers;
    private java.util.regex.Pattern headersPattern;
    private String[] notBodyPatterns;
    private String[] notHeaderPatterns;
    private String[] notSubPathPatterns;
    private String subPath;
    private java.util.regex.Pattern subPathPattern;
    /**
     * Compiled negative sub-path patterns, filled lazily by getNotSubPathPatterns; the header and
     * body lists below are instead refilled by their setters.
     */
    private List<java.util.regex.Pattern> notSubPathPatternsInternal = new LinkedList<>();

    private List<java.util.regex.Pattern> notHeaderPatternsInternal = new LinkedList<>();

    private List<java.util.regex.Pattern> notBodyPatternsInternal = new LinkedList<>();

    /**
     * True once setBodyStart has run; isMatch then tests the body pattern as a prefix with
     * lookingAt instead of a whole-string match.
     */
    private boolean isBodyStart = false;

    public RequestMatcherConfig() {
    }

    /**
     * Compiles the raw negative sub-path strings only while the cached list is empty, using the
     * case flag of that call. Later calls return the cached list unchanged, so the first caller's
     * flag fixes case sensitivity for this instance. Synchronized so concurrent first calls do not
     * both fill the list.
     */
    private synchronized List<java.util.regex.Pattern> getNotSubPathPatterns(final boolean caseInsensitive) {
        if (notSubPathPatterns != null && notSubPathPatterns.length > 0 && notSubPathPatternsInternal.isEmpty()) {
            for (final String pattern : notSubPathPatterns) {
                notSubPathPatternsInternal
                        .add(caseInsensitive ? java.util.regex.Pattern.compile(pattern, java.util.regex.Pattern.CASE_INSENSITIVE)
                                : java.util.regex.Pattern.compile(pattern));
            }
        }
        return notSubPathPatternsInternal;
    }

    /**
     * Same lazy caching for the positive sub-path: it is compiled once, with the flag of the first
     * call, and reused after. Returns null when subPath is null.
     */
    private synchronized java.util.regex.Pattern getSubPathPattern(final boolean caseInsensitive) {
        if (subPathPattern == null && subPath != null) {
            subPathPattern = caseInsensitive
                    ? java.util.regex.Pattern.compile(subPath, java.util.regex.Pattern.CASE_INSENSITIVE)
                    : java.util.regex.Pattern.compile(subPath);
        }
        return subPathPattern;
    }

    public String getBody() {
        return this.body;
    }

    public String getBodyStart() {
        return this.bodyStart;
    }

    public String getHeaders() {
        return this.headers;
    }

    /**
     * Compiles headers without CASE_INSENSITIVE if nothing is cached; setHeaders has normally done
     * this already.
     */
    public synchronized java.util.regex.Pattern getHeadersPattern() {
        if (headersPattern == null) {
            if (headers == null) {
                headersPattern = null;
            } else {
                headersPattern = java.util.regex.Pattern.compile(headers);
            }
        }
        return headersPattern;
    }

    /**
     * Returns the raw strings as given to setNotBodyPatterns; isMatch uses the compiled list
     * instead.
     */
    public String[] getNotBodyPatterns() {
        if (notBodyPatternsInternal == null && notBodyPatterns != null) {
            setNotBodyPatterns(notBodyPatterns);
        }
        return this.notBodyPatterns;
    }

    public String[] getNotHeaderPatterns() {
        if (notHeaderPatternsInternal == null && notHeaderPatterns != null) {
            setNotHeaderPatterns(notHeaderPatterns);
        }
        return this.notHeaderPatterns;
    }

    public String getSubPath() {
        return this.subPath;
    }

    public boolean isMatch(final boolean allowMissing, final boolean caseInsensitive, final String url, final String headers,
                           final String body) {
        if (this.subPath != null) {
            if (url == null && !allowMissing) {
                return false;
            }
            if (url != null && !this.getSubPathPattern(caseInsensitive).matcher(url).matches()) {
                return false;
            }
        }
        // Negative patterns apply only when a URL is supplied; any full match rejects.
        if (url != null) {
            for (final java.util.regex.Pattern pattern : this.getNotSubPathPatterns(caseInsensitive)) {
                if (pattern.matcher(url).matches()) {
                    return false;
                }
            }
        }
        if (this.headers != null) {
            if (headers == null && !allowMissing) {
                return false;
            }
            if (headers != null) {
                if (this.getHeadersPattern() != null) {
                    if (!this.getHeadersPattern().matcher(headers).matches()) {
                        return false;
                    }
                }
            }
        }
        // The list is filled by setNotHeaderPatterns; with none configured, nothing is rejected
        // here.
        if (headers != null) {
            for (final java.util.regex.Pattern pattern : this.notHeaderPatternsInternal) {
                if (pattern.matcher(headers).matches()) {
                    return false;
                }
            }
        }
        // Re-applying bodyStart on each call overwrites body and bodyPattern with the bodyStart
        // pattern, so bodyStart takes precedence over any value given to setBody.
        if (bodyStart != null) {
            this.setBodyStart(bodyStart);
        }
        if (this.body != null) {
            if (body == null && !allowMissing) {
                return false;
            }
            // Prefix mode: with bodyStart "GET", a body "GET /x" passes lookingAt, though
            // matches() would reject it.
            if (body != null && isBodyStart == true) {
                if (!this.bodyPattern.matcher(body).lookingAt()) {
                    return false;
                }
            }

            if (body != null && isBodyStart == false) {
                if (!this.bodyPattern.matcher(body).matches()) {
                    return false;
                }
            }

        }
        // Negative body patterns need a whole-body match to reject.
        if (body != null) {
            for (final java.util.regex.Pattern pattern : this.notBodyPatternsInternal) {
                if (pattern.matcher(body).matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compiles immediately, so an invalid regex fails here with PatternSyntaxException. Null
     * clears both the text and the compiled pattern.
     */
    public void setBody(final String body) {
        this.body = body;
        if (body == null) {
            bodyPattern = null;
        } else {
            bodyPattern = java.util.regex.Pattern.compile(body);
        }
    }

    /**
     * Stores the prefix pattern as body too, so the body null-checks in isMatch and validate treat
     * a prefix rule as a configured body. A null argument fails in Pattern.compile.
     */
    public void setBodyStart(final String bodyStart) {
        this.bodyStart = bodyStart;
        this.body = bodyStart;
        isBodyStart = true;
        bodyPattern = java.util.regex.Pattern.compile(bodyStart);
    }

    public void setHeaders(final String headers) {
        this.headers = headers;
        if (headers == null) {
            headersPattern = null;
        } else {
            headersPattern = java.util.regex.Pattern.compile(headers);
        }
    }

    /**
     * Clears the compiled list, then recompiles each string case-sensitively; null leaves the list
     * empty. An invalid entry throws mid-loop, leaving the earlier entries compiled.
     */
    public void setNotBodyPatterns(final String[] notBodyPatterns) {
        this.notBodyPatterns = notBodyPatterns;
        notBodyPatternsInternal.clear();
        if (this.notBodyPatterns != null) {
            for (final String p : this.notBodyPatterns) {
                notBodyPatternsInternal.add(java.util.regex.Pattern.compile(p));
            }
        }
    }

    public void setNotHeaderPatterns(final String[] notHeaderPatterns) {
        this.notHeaderPatterns = notHeaderPatterns;
        notHeaderPatternsInternal.clear();
        if (this.notHeaderPatterns != null) {
            for (final String p : this.notHeaderPatterns) {
                notHeaderPatternsInternal.add(java.util.regex.Pattern.compile(p));
            }
        }
    }

    /**
     * Stores strings only. They are compiled on first match, and only while the compiled list is
     * still empty.
     */
    public void setNotSubPathPatterns(final String[] notSubPathPatterns) {
        this.notSubPathPatterns = notSubPathPatterns;
    }

    public void setSubPath(final String subPath) {
        this.subPath = subPath;
    }

    @Override
    public String toString() {
        return new StringBuilder("[subpath=\"")
                .append(subPath)
                .append("\" headers=\"")
                .append(headers)
                .append("\" body=\"")
                .append(body)
                .append("\"")
                .toString();
    }

    /**
     * Recompiling headers turns a bad header regex into an exception here. At least one of
     * sub-path, headers or body must be set; a bodyStart counts because it also sets body.
     */
    @Override
    public void validate() {
        setHeaders(headers); // this compiles the header pattern so that the regex pattern is
        // checked for validity.
        if (subPath == null && headers == null && body == null) {
            throw new IllegalArgumentException("At least one request component must be set");
        }
    }

    public RequestMatcherConfig(String subPath) {

        this(subPath, null, null);
    }

    public String[] getNotSubPathPatterns() {
        return notSubPathPatterns;
    }

    /**
     * Runs each setter, so header and body patterns are compiled, and so checked, at construction;
     * any argument may be null.
     */
    public RequestMatcherConfig(String subPath,String headers,String body) {

        setSubPath(subPath);
        setHeaders(headers);
        setBody(body);
    }

    public RequestMatcherConfig(String subPath,String headers,String body,
                                String[] notSubPathPatterns,String[] notHeaderPatterns,String[] notBodyPatterns) {

        this(subPath,headers,body);
        setNotSubPathPatterns(notSubPathPatterns);
        setNotHeaderPatterns(notHeaderPatterns);
        setNotBodyPatterns(notBodyPatterns);
    }

    /**
     * Shorthand with allowMissing false: a configured component with a null input never matches.
     */
    public boolean isMatch(boolean caseInsensitive, String url,String headers,String body) {

        return isMatch(false,caseInsensitive,url,headers,body);
    }
}
