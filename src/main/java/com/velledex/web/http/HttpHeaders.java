package com.velledex.web.http;

import app.common.util.DatResponseMapper;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The header block of an HTTP message: name/value pairs in arrival order, names matched without
 * regard to case, one line "Name: value" per pair.
 */
public class HttpHeaders implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

    /** Known headers; toString gives the header name. */
    public enum HttpHeaderType {
        ACCEPT("Accept"),
        ACCEPT_CHARSET("Accept-Charset"),
        ACCEPT_ENCODING("Accept-Encoding"),
        ACCEPT_RANGES("Accept-Ranges"),
        AUTHORIZATION("Authorization"),
        CACHE_CONTROL("Cache-Control"),
        CHROME_PROXY("Chrome-Proxy"),
        CONNECTION("Connection"),
        CONTENT_DISPOSITION("Content-Disposition"),
        CONTENT_ENCODING("Content-Encoding"),
        CONTENT_LENGTH("Content-Length"),
        CONTENT_LOCATION("Content-Location"),
        CONTENT_TYPE("Content-Type"),
        COOKIE("Cookie"),
        DATE("Date"),
        DNT("DNT"),
        ETAG("ETag"),
        EXPIRES("Expires"),
        HOST("Host"),
        IF_MODIFIED_SINCE("If-Modified-Since"),
        IF_NONE_MATCH("If-None-Match"),
        KEEP_ALIVE("Keep-Alive"),
        LAST_MODIFIED("Last-Modified"),
        LOCATION("Location"),
        MOBO_CAPTIVE_CHECK("X-Mobo-Captive-Check"),
        MOBO_CLIENT_NO_ALIAS("X-Mobo-Client-No-Alias"),
        MOBO_CLIENT_VERSION("X-Mobo-Client-Version"),
        MOBO_HASHCODE("X-Mobo-Hashcode"),
        MOBO_IS_SSL("X-Mobo-Is-Ssl"),
        MOBO_MAXAGE("X-Mobo-Maxage"),
        MOBO_NO_STORE("X-Mobo-No-Store"),
        MOBO_PROXY_AUTHORIZATION("X-Mobo-Proxy-Authorization"),
        MOBO_PROXY_TYPE("X-Mobo-Proxy"),
        MOBO_PROXY_VALIDATE("X-Mobo-Proxy-Validate"),
        MOBO_REQUEST_METHOD("X-Mobo-Request-Method"),
        MOBO_REQUEST_URL("X-Mobo-Request-Url"),
        MOBO_RESPONSE_BODY_LAST_MODIFIED("X-Mobo-Response-Body-Last-Modified"),
        ORIGINAL_CONTENT_LENGTH("X-Original-Content-Length"),
        PROXY_AUTHENTICATE("Proxy-Authenticate"),
        PROXY_AUTHORIZATION("Proxy-Authorization"),
        PROXY_CONNECTION("Proxy-Connection"),
        REFERER("Referer"),
        SET_COOKIE("Set-Cookie"),
        TE("TE"),
        TRAILERS("Trailers"),
        TRANSFER_ENCODING("Transfer-Encoding"),
        TRANSLATE("Translate"),
        UPGRADE("Upgrade"),
        USER_AGENT("User-Agent"),
        VARY("Vary"),
        WWW_AUTHENTICATE("WWW-Authenticate"),
        X_CONTENT_TYPE_OPTIONS("X-Content-Type-Options"),
        X_OFFICE_VERSION("X-Office-Version");

        private final String headerName;

        HttpHeaderType(String headerName) {
            this.headerName = headerName;
        }

        @Override
        public String toString() {
            return headerName;
        }
    }

    private final List<String[]> fields = new ArrayList<>();

    public HttpHeaders() {
    }

    /** Parses "Name: value" lines separated by CRLF or LF; a blank line ends the block. */
    public HttpHeaders(String headers) throws ParseException {
        if (headers != null) {
            for (String line : headers.split("\r?\n")) {
                if (line.isEmpty()) {
                    break;
                }
                addHeaderLine(line);
            }
        }
    }

    /** Reads header lines from a stored response up to the first blank line or the end. */
    public HttpHeaders(DatResponseMapper lines) throws IOException, ParseException {
        String line;
        while ((line = lines.nextLine()) != null && !line.isEmpty()) {
            addHeaderLine(line);
        }
    }

    /** Adds one "Name: value" line; a line without a colon is refused. */
    public void addHeaderLine(String line) throws ParseException {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            throw new ParseException("Malformed header line: " + line, 0);
        }
        addValue(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    /** Adds a header given as a "Name: value" line; other text is ignored. */
    public void addHeader(String line) {
        if (line != null && line.indexOf(':') > 0) {
            try {
                addHeaderLine(line.trim());
            } catch (ParseException e) {
                // not a header line
            }
        }
    }

    public String getValue(HttpHeaderType type) {
        return getValue(type.toString());
    }

    /** The first value of the header, or null. */
    public String getValue(String name) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    public List<String> getValues(HttpHeaderType type) {
        return getValues(type.toString());
    }

    /** Every value of the header in order, or null when it is absent. */
    public List<String> getValues(String name) {
        List<String> values = null;
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                if (values == null) {
                    values = new ArrayList<>();
                }
                values.add(field[1]);
            }
        }
        return values;
    }

    /** The header as its full line "Name: value", or null. */
    public String getHeaderLine(HttpHeaderType type) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(type.toString())) {
                return field[0] + ": " + field[1];
            }
        }
        return null;
    }

    public void addValue(HttpHeaderType type, String value) {
        addValue(type.toString(), value);
    }

    public void addValue(String name, String value) {
        fields.add(new String[] { name, value });
    }

    public void setValue(HttpHeaderType type, String value) {
        setValue(type.toString(), value);
    }

    /** Replaces every value of the header with this one, keeping the first one's place. */
    public void setValue(String name, String value) {
        boolean set = false;
        for (Iterator<String[]> it = fields.iterator(); it.hasNext();) {
            String[] field = it.next();
            if (field[0].equalsIgnoreCase(name)) {
                if (set) {
                    it.remove();
                } else {
                    field[1] = value;
                    set = true;
                }
            }
        }
        if (!set) {
            addValue(name, value);
        }
    }

    public boolean remove(HttpHeaderType type) {
        return remove(type.toString(), true);
    }

    public boolean remove(String name) {
        return remove(name, true);
    }

    /** Removes the header; ignoreCase false matches the name exactly. */
    public boolean remove(String name, boolean ignoreCase) {
        boolean removed = false;
        for (Iterator<String[]> it = fields.iterator(); it.hasNext();) {
            String field = it.next()[0];
            if (ignoreCase ? field.equalsIgnoreCase(name) : field.equals(name)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** Removes every header whose name starts with the prefix (case-insensitive unless caseSensitive). */
    public boolean removeStartsWith(String prefix, boolean caseSensitive) {
        boolean removed = false;
        String p = caseSensitive ? prefix : prefix.toLowerCase();
        for (Iterator<String[]> it = fields.iterator(); it.hasNext();) {
            String field = it.next()[0];
            if ((caseSensitive ? field : field.toLowerCase()).startsWith(p)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** The headers as name to value, the last value winning. */
    public Map<String, String> getHeadersMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] field : fields) {
            map.put(field[0], field[1]);
        }
        return map;
    }

    public HttpHeaders cloneHttpHeaders() {
        HttpHeaders copy = new HttpHeaders();
        for (String[] field : fields) {
            copy.addValue(field[0], field[1]);
        }
        return copy;
    }

    public int size() {
        return fields.size();
    }

    /** The header lines, each ending in CRLF. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] field : fields) {
            sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        return sb.toString();
    }
}
