/*
 * Static helpers that percent-escape URL text, reduce hosts and paths, and decide whether a
 * candidate URL (puri or pu) matches a reference (curi or cu) by protocol, host, port and path.
 * Most checks parse both strings with java.net.URL and then go through matchesProtocol and
 * matchesHostAndPort, where HostPattern aliases can admit other protocols, hosts and ports. A
 * MalformedURLException mostly gives false and a log entry. encodePath and encodeQuery share the
 * code-point tables built in the static block and appendEscaped. resolveUrl chains URL resolution,
 * normalizeUrl and stripTrailingSlash.
 */
package app.http.headers;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.util.text.TextBuilders;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public final class UrlMatcher {

    public UrlMatcher() {
        // Throwing keeps the class from being instantiated, even through reflection.
        throw new AssertionError();
    }

    public static Pattern pattern;

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UrlMatcher.class.getName());

    /**
     * Characters kept as they are by encodePath; a blank marks a character to escape.
     */
    public static final char[] PATH_SAFE_CHARS;

    /**
     * Replacement characters used by encodePath; a blank means no replacement.
     */
    public static final char[] PATH_SPACE_PLUS_TABLE;

    /**
     * Characters kept as they are by encodeQuery; a blank marks a character to escape.
     */
    public static final char[] QUERY_SAFE_CHARS;

    static {
        String safe = "                                 ! #$%&'()*+,-./0123456789:; = ?@ABCDEFGHIJKLMNOPQRSTUVWXYZ    _ abcdefghijklmnopqrstuvwxyz                                                                                                                                     ";
        String pathFill = "                                     %          0123456789       ABCDEFGHIJKLMNOPQRSTUVWXYZ      abcdefghijklmnopqrstuvwxyz                                                                                                                                     ";
        String pathTable = "                                +                                                                                                                                                                                                                               ";

        // Each table is indexed by code point, so any code point at or beyond a table's length is
        // always percent-escaped.
        PATH_SAFE_CHARS = pathFill.toCharArray();
        PATH_SPACE_PLUS_TABLE = pathTable.toCharArray();

        QUERY_SAFE_CHARS = safe.toCharArray();

    }

    /**
     * Each code point is kept if the safe table allows it, otherwise replaced from
     * PATH_SPACE_PLUS_TABLE if that has an entry, otherwise escaped. Unlike encodeQuery, the whole
     * string goes through the tables, including any part after '?'.
     */
    public static String encodePath(String url) throws UnsupportedEncodingException {
        StringBuilder b = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            int code = url.codePointAt(i);
            if (code < PATH_SAFE_CHARS.length && PATH_SAFE_CHARS[code] != ' ') {
                b.append(url.charAt(i));
            } else if (code < PATH_SAFE_CHARS.length && PATH_SPACE_PLUS_TABLE[code] != ' ') {
                b.append(PATH_SPACE_PLUS_TABLE[code]);
            } else {
                // The escape is uppercase two-digit hex of each UTF-8 byte of the code point.
                appendEscaped(b, code);
                // For a pair such as U+1F600, charCount is 2, so i moves past the low surrogate
                // that was already encoded among the four UTF-8 bytes.
                i += Character.charCount(code) - 1;
            }
        }
        return b.toString();
    }

    /**
     * Only text before the first '?' is escaped, and the query is appended unchanged; without '?',
     * the whole string is escaped. For example, "中?中" becomes "%E4%B8%AD?中".
     */
    public static String encodeQuery(String url) throws UnsupportedEncodingException {

        int queryIdx = url.indexOf('?');
        if (queryIdx < 0) {
            queryIdx = url.length();
        }
        StringBuilder b = new StringBuilder(url.length());
        for (int i = 0; i < queryIdx; i++) {
            int code = url.codePointAt(i);
            if (code < QUERY_SAFE_CHARS.length && QUERY_SAFE_CHARS[code] != ' ') {
                b.append(url.charAt(i));
            } else {
                appendEscaped(b, code);
                i += Character.charCount(code) - 1;
            }
        }
        if (queryIdx < url.length()) {
            b.append(url.substring(queryIdx));
        }
        return b.toString();
    }

    private static void appendEscaped(StringBuilder b, int code) throws UnsupportedEncodingException {
        for (byte x : new String(Character.toChars(code)).getBytes("UTF-8")) {
            // Masking after the shift handles Java's signed bytes. The byte 0xE4 is -28, and (-28
            // >> 4) & 0xF gives 14, which is the digit 'E'.
            b.append('%').append("0123456789ABCDEF".charAt((x >> 4) & 0xF)).append("0123456789ABCDEF".charAt(x & 0xF));
        }
    }

    public static String getBaseDomain(String host) {
        int n = host.lastIndexOf('.');
        if (n > 0 && n == host.length() - 3) {
            // tld
            n = host.lastIndexOf('.', n - 1);
        }
        if (n > 0) {
            int m = host.lastIndexOf('.', n - 1);
            if (m != -1) {
                return host.substring(m + 1);
            }
        }
        return host;
    }

    /**
     * Works on getFile, so any query is part of the text searched. "/a/b/c.html" gives "/a/b/".
     * "/a/b/" first skips its own trailing slash and gives "/a/". Both "/" and an empty file find
     * no parent and throw NotFoundException. The result is resolved against url, so it keeps that
     * URL's protocol, host and port.
     */
    public static URL getParentUrl(URL url) throws MalformedURLException, NotFoundException {

        String result  = null;
        String urlFile = url.getFile();
        if (urlFile.length() >= 1) {
            int len = urlFile.length() - 1;
            if (urlFile.charAt(len) == '/') {
                // ends in '/'
                len--;
            }
            if (len >= 0) {
                len = urlFile.lastIndexOf('/', len);
            }
            if (len >= 0 && len < urlFile.length()) {
                result = urlFile.substring(0, len + 1);
            }
        }
        if (result == null) {
            throw new NotFoundException("No parent found: " + url);
        }
        URL parentUrl = new URL(url, result);
        return parentUrl;
    }

    /*
     * Return filepart of url
     */
    public static String getFilePart(String url) {

        // Text that does not parse as a URL is returned unchanged; otherwise the result is the
        // path plus any query.
        try {
            URL u = new URL(url);
            url = u.getFile();
        } catch (MalformedURLException e) {
        }
        return url;
    }

    /*
     * Does given url match the domain?
     */
    public static boolean matchesDomain(String url, String site) {
        // A url that fails to parse yields false.
        boolean result = false;
        try {
            URL u = new URL(url);
            result = domainMatches(u, site);
        } catch (MalformedURLException e) {
        }
        return result;
    }

    /*
     * Does given url match the domain?
     */
    public static boolean domainMatches(URL url, String site) {
        boolean result = false;
        try {
            URL ref = new URL(site);
            String host = getBaseDomain(ref.getHost());
            String urlHost = url.getHost();
            result = urlHost.equals(host) || urlHost.endsWith("." + host);
        } catch (MalformedURLException e) {
        }
        return result;
    }

    /*
     * Does 'puri' have the host of 'curi' or an alias, and a matching port?
     */
    public static boolean isAllowedUrl(String curi, List<HostPattern> aliases, String puri) {
        return isAllowedUrlPair(curi, aliases, puri, false);
    }

    /*
     * Does 'puri' have the host of 'curi' or an alias? The port is not checked
     * if 'anyPort' is true.
     */
    public static boolean isAllowedUrlPair(String curi, List<HostPattern> aliases, String puri, boolean anyPort) {
        boolean result = false;
        try {
            // Two "about:blank" values match without any URL parsing.
            if (curi.equals("about:blank") && puri.equals("about:blank")) {
                return true;
            }
            URL cu = new URL(curi);
            URL pu = new URL(puri);
            // The port is pu's explicit port or its protocol default. With anyPort, null tells
            // matchesHostAndPort to skip all port checks.
            Integer port = anyPort ? null : Integer.valueOf(pu.getPort() == -1 ? pu.getDefaultPort() : pu.getPort());
            result = matchesHostAndPort(cu, aliases, pu.getHost(), port);

        } catch (MalformedURLException e) {
            logger.warn("Bad URL, no match: url1=" + curi + " url2=" + puri);
        }
        return result;
    }

    public static boolean isAllowedRelativeUrl(String curi, List<HostPattern> aliases, String puri, boolean ignoreCase) {
        boolean result = false;
        try {
            URL cu = new URL(curi);
            URL pu = new URL(puri);
            result = isAllowedBaseUrl(cu, aliases, pu, ignoreCase);
        } catch (MalformedURLException e) {
            // A parse failure returns false. Only candidates that are not empty and not "about:"
            // or "javascript:" are logged.
            if (puri.length() > 0 && !puri.startsWith("about:") && !puri.startsWith("javascript:")) {
                logger.warn("Invalid url: base=" + curi + " url=" + puri);
            }
        }
        return result;
    }

    /*
     * Does 'puri' lie below the directory of 'curi', with a matching protocol
     * and host (or alias)?
     */
    public static boolean isAllowedBaseUrl(URL curi, List<HostPattern> aliases, URL puri, boolean ignoreCase) {

        boolean match = false;

        // if the base url names a file then use its parent url
        if (curi.getFile().length() > 1 && !curi.getFile().endsWith("/")) {
            try {
                URL parentUrl = getParentUrl(curi);
                curi = parentUrl;
            } catch (Exception e) {
                logger.warn("Unable to normalize base URL: " + curi);
            }
        }

        if (matchesProtocol(curi, aliases, puri)) {
            // The candidate's file must start with the base directory, ignoring case when
            // ignoreCase is set. "/docs/a/b.html" passes against "/docs/", while "/doc" and any
            // candidate shorter than the base fail.
            if (curi.getFile().regionMatches(ignoreCase, 0, puri.getFile(), 0, curi.getFile().length())) {
                // Equal hosts are accepted without comparing ports. Only a different host goes
                // through matchesHostAndPort, with the candidate's port or its protocol default.
                if (curi.getHost().equalsIgnoreCase(puri.getHost())) {
                    match = true;
                } else {
                    match = matchesHostAndPort(curi, aliases, puri.getHost(), puri.getPort() == -1 ? puri.getDefaultPort() : puri.getPort());
                }
            }
        }
        return match;
    }

    /*
     * Is 'puri' the same as 'curi'? Check protocol, host, port and path. The
     * protocol must match or be allowed by an alias, the host and port must
     * match or be allowed by an alias.
     */
    public static boolean isSameUrl(String curi, String puri) {
        return isSameUrlWithList(curi, null, puri);
    }

    public static boolean isSameUrlWithList(String curi, List<HostPattern> aliases, String puri) {
        return compareUrls(curi, aliases, puri, true, true, false);
    }

    public static boolean compareUrls(String curi, List<HostPattern> aliases, String puri, boolean ignoreCase, boolean matchTrailingSlash, boolean usePath) {
        boolean result = false;
        try {
            // If either side is an "about:" URL, only exact string equality counts.
            if (curi.startsWith("about:") || puri.startsWith("about:")) {
                result = curi.equals(puri);
            } else {
                if (matchTrailingSlash) {
                    curi = stripTrailingSlash(curi);
                    puri = stripTrailingSlash(puri);
                } else {
                    curi = curi.trim();
                    puri = puri.trim();
                }
                URL cu = new URL(curi);
                URL pu = new URL(puri);
                if (matchesProtocol(cu, aliases, pu)) {
                    if (!matchesHostAndPort(cu, aliases, pu.getHost(), pu.getPort() == -1 ? pu.getDefaultPort() : pu.getPort())) {
                        return false;
                    }
                    // usePath compares paths without the query. Otherwise getFile keeps the query,
                    // so URLs with different queries differ.
                    String cpart = usePath ? cu.getPath() : cu.getFile();
                    String ppart = usePath ? pu.getPath() : pu.getFile();
                    int minLength = Math.max(cpart.length(), ppart.length());
                    result = cpart.regionMatches(ignoreCase, 0, ppart, 0, minLength);
                }
            }
        } catch (MalformedURLException e) {
            logger.warn("Error parsing URL(s), using simple compare: url1=" + curi + " url2=" + puri);
            // If either string fails to parse, the already trimmed or slash-stripped texts are
            // compared ignoring case.
            result = curi.equalsIgnoreCase(puri);
        }
        return result;
    }

    /*
     * Does the host of 'cu' or an alias match 'host' and the port?
     */
    public static boolean matchesHost(String cu, List<HostPattern> aliases, String host, Integer port) {
        boolean match;
        try {
            URL u = new URL(cu);

            match = matchesHostAndPort(u, aliases, host, port);
        } catch (MalformedURLException e) {
            logger.warn(TextBuilders.concatFiveBuilder("Bad URL, no match: url=", cu, " host=", host, ":").append(port).toString());
            match = false;
        }
        return match;
    }

    /*
     * Does URL's host or alias match 'host' and the port.
     */
    public static boolean matchesHostAndPort(URL url, List<HostPattern> aliases, String host, Integer port) {
        boolean result = false;

        // A null port skips every port check, so only hosts are compared. A port of -1 stands for
        // the url's default port, and the url's own port also falls back to its default.
        if (port != null) {
            int urlPort = url.getPort();
            if (urlPort == -1) {
                urlPort = url.getDefaultPort();
            }
            int vport = port == -1 ? url.getDefaultPort() : port;
            boolean portMatch = false;
            if (aliases != null && !aliases.isEmpty()) {
                for (HostPattern a : aliases) {
                    if (a.hostPattern.matcher(host).matches()) {
                        if (a.portPattern == null && urlPort == vport || a.portPattern != null && a.portPattern.matcher(Integer.valueOf(vport).toString()).matches()) {
                            portMatch = true;
                            break;
                        }
                    }
                }
            }
            if (portMatch) {
                // an alias matched both host and port
                return true;
            }
            // No alias admitted the port, so the ports must be equal before the hosts are
            // compared.
            if (urlPort != vport) {
                return false;
            }
        }

        // Host equality ignores case. Failing that, any alias whose host pattern matches suffices,
        // since the port was already checked above or skipped.
        if (url.getHost().equalsIgnoreCase(host)) {
            result = true;
        } else {
            if (aliases != null && !aliases.isEmpty()) {
                for (HostPattern a : aliases) {
                    if (a.hostPattern.matcher(host).matches()) {
                        logger.trace("Matched alias: " + a);
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /*
     * Does url's protocol match puri else use aliases
     */
    public static boolean matchesProtocol(URL cu, List<HostPattern> aliases, URL pu) {
        // Equal protocol names, ignoring case, match at once.
        if (cu.getProtocol().equalsIgnoreCase(pu.getProtocol())) {
            return true;
        }
        boolean match = false;
        if (aliases != null) {
            for (HostPattern a : aliases) {
                if (a.protocolPattern != null) {
                    if (a.protocolPattern.matcher(pu.getProtocol()).matches()) {
                        if (a.hostPattern.matcher(pu.getHost()).matches()) {
                            match = true;
                            break;
                        }
                    }
                }
            }
        }
        return match;
    }

    public static String resolveUrl(String base, String spec) throws MalformedURLException {

        URL contextUrl = new URL(base);
        URL url = new URL(contextUrl, spec);
        spec = url.toString();
        spec = normalizeUrl(spec);
        spec = stripTrailingSlash(spec);
        return spec;
    }

    /**
     * Escaping is triggered only by a space after the first character. encodeQuery then escapes
     * the part before '?', while the query keeps its spaces.
     */
    public static String normalizeUrl(String spec) {
        // try escaping space chars
        if (spec.indexOf(' ') > 0) {
            try {
                String enc = encodeQuery(spec);
                spec = enc;
            } catch (UnsupportedEncodingException e) {
            }
        }
        return spec;
    }

    public static String stripTrailingSlash(String url) {
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
