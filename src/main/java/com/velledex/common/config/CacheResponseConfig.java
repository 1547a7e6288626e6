/*
 * Builds the HTTP response for a cached request from configured status, reason, header text and
 * body text. Without request variables, initResponse (normally called through validate) builds the
 * response once and it is reused. With variables, each getResponse call reads values from the
 * request and puts them into %%NAME%% placeholders in the reason, headers and body. It then strips
 * placeholders left without a value and caches the rebuilt response. Header text is parsed by
 * Encoders.parseHeaders, and validate turns that parser's ParseException into an
 * IllegalArgumentException.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ParsedRequestValue;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.util.text.TextBuilders;
import app.common.util.Encoders;
import app.cache.CacheConstants;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;

public class CacheResponseConfig implements MoboConfigBase {

    private static final String VAR_CHARACTER = "%";

    private static final String VAR_INDICATOR = "%%";

    private static final long serialVersionUID = -3195397239706741147L;

    /**
     * Filled lazily by getDefaultVariables; each row pairs a variable name with its value, and
     * these rows are added to every variable map before the request values.
     */
    private static String[][] DEFAULT_VARIABLES = null;

    private String reason;

    private String headers;

    private String body;

    private int status;

    /**
     * Variables taken from the request; when null the response is static and is built by
     * initResponse.
     */
    private ParsedRequestValue vars[];

    /**
     * Last built response: set by initResponse for static configs, and replaced on each
     * getResponse call when vars is set.
     */
    private HttpResponse _response;

    /**
     * Matches a leftover placeholder such as %%NAME%%: two percent signs, one or more non-percent
     * characters, then two percent signs.
     */
    private final String _unsetVariableFinder = VAR_INDICATOR + "[^" + VAR_CHARACTER + "]+" + VAR_INDICATOR;

    public CacheResponseConfig() {}

    /**
     * Every entry is applied to all three texts before cleanup, so a placeholder with no usable
     * value is removed rather than sent; e.g. body "Hi %%NAME%% at %%HOST%%" with NAME=Bob and
     * HOST unset becomes "Hi Bob at ".
     */
    private HttpResponse applyVariableValues(final Map<String, Object> values) throws ParseException {
        String reasonText = reason;
        String headersText = headers;
        String bodyText = body;
        for (final Entry<String, Object> entry : values.entrySet()) {
            reasonText = substituteVariables(entry, reasonText);
            headersText = substituteVariables(entry, headersText);
            bodyText = substituteVariables(entry, bodyText);
        }
        reasonText = cleanUnsetVariables(reasonText);
        headersText = cleanUnsetVariables(headersText);
        bodyText = cleanUnsetVariables(bodyText);
        return new HttpResponse(status, reasonText, Encoders.parseHeaders(headersText), bodyText == null ? null : bodyText.getBytes());
    }

    /**
     * Removes the placeholders of variables which received no value.
     */
    private String cleanUnsetVariables(final String source) {
        // Null texts stay null, so a null body is passed through to the response.
        if (source == null) {
            return null;
        }
        return source.replaceAll(_unsetVariableFinder, "");
    }

    /**
     * Synchronized so that concurrent first calls create the table only once.
     */
    private static synchronized String[][] getDefaultVariables() {
        if (DEFAULT_VARIABLES == null) {
            DEFAULT_VARIABLES = new String[][] { { "INTERNALURL_DOMAIN", CacheConstants.INTERNAL_HOST },
            };
        }
        return DEFAULT_VARIABLES;
    }

    private Map<String, Object> getVariableValues(final String target, final HttpRequest request, final int seqNo) {
        // Defaults go in first, so a request variable with the same name overwrites the default
        // value.
        final Map<String, Object> result = setDefaultVariables(new HashMap<String, Object>());
        for (final ParsedRequestValue rrv : vars) {
            try {
                result.put(rrv.getName(), rrv.parse(target, request, seqNo));
            } catch (final NotFoundException e) {
                System.err.println(TextBuilders.newStringBuilder("Value not found for variable: ").append(rrv.getName()).toString());
            }
        }
        return result;
    }

    private Map<String, Object> setDefaultVariables(final Map<String, Object> values) {
        final String[][] defaultVars = getDefaultVariables();
        for (int i = 0; i < defaultVars.length; i++) {
            values.put(defaultVars[i][0], defaultVars[i][1]);
        }
        return values;
    }

    private String substituteVariables(final Entry<String, Object> entry, final String source) {
        // Only non-null String values replace %%key%%, where the key is used inside a regular
        // expression. quoteReplacement keeps any $ or backslash in the value literal. Any other
        // value leaves the text unchanged, so its placeholder is cleaned away later.
        return source != null && entry.getValue() != null && entry.getValue() instanceof String ? source.replaceAll(TextBuilders.appendTwoBuilder(
                TextBuilders.newStringBuilder(VAR_INDICATOR), entry.getKey(), VAR_INDICATOR), Matcher.quoteReplacement((String) entry.getValue())) : source;
    }

    public String getBody() {
        return body;
    }

    public String getHeaders() {
        return headers;
    }

    public String getReason() {
        return reason;
    }

    public HttpResponse getResponse(final String target, final HttpRequest request, final int seqNo) throws ParseException {
        HttpResponse response = _response;
        // With vars the response is rebuilt from this request's values on every call and stored,
        // so the no-argument getResponse returns the most recent one.
        if (vars != null) {
            response = applyVariableValues(getVariableValues(target, request, seqNo));
            _response = response;
        }
        // Content-Length is set to the body's byte count only when the body is non-empty; e.g. a
        // 3-byte body gets "3".
        if (response.getBody().length > 0) {
            response.getHeaders().setValue(HttpHeaderType.CONTENT_LENGTH, String.valueOf(response.getBody().length));
        }
        return response;
    }

    public int getStatus() {
        return status;
    }

    public ParsedRequestValue[] getVars() {
        return vars;
    }

    public void initResponse() throws ParseException {
        // Only static configs are built in advance; with vars the response depends on each
        // request.
        if (vars == null) {
            _response = new HttpResponse(status, reason, Encoders.parseHeaders(headers), body == null ? null : body.getBytes());
        }
    }

    public void setBody(final String v) {
        body = v;
    }

    public void setHeaders(final String v) {
        headers = v;
    }

    public void setReason(final String v) {
        reason = v;
    }

    public void setStatus(final int v) {
        status = v;
    }

    public void setVars(final ParsedRequestValue[] vars) {
        this.vars = vars;
    }

    @Override
    public void validate() {
        try {
            // Zero is the unset default of status, so a missing status is rejected before the
            // response is built.
            if (status == 0) {
                throw new IllegalArgumentException("Must specify a status code");
            }
            initResponse();
        } catch (final ParseException e) {
            // Header parse failures are reported with the message and error offset from the
            // parser.
            throw new IllegalArgumentException(TextBuilders.newStringBuilder("Invalid response config: ").append(e.getMessage()).append(" pos=").append(e.getErrorOffset())
                    .toString());
        }
        // Each request variable checks its own settings.
        if (vars != null) {
            for (final ParsedRequestValue rrv : vars) {
                rrv.validate();
            }
        }
    }

    public HttpResponse getResponse() {
        return _response;
    }
}
