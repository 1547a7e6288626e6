package app.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheLookupConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;

import app.http.headers.UrlMatcher;
import app.preferences.Assertions;
import app.preferences.HashUtils;
import app.util.text.TextBuilders;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Uniquely identifies a request so we can find it in the cache later.
 */
public class CacheKey {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheKey.class.getName());

    public final MessageDigest digest;
    public String key;
    public String headersDump;
    public String bodyDump;
    public String path;

    /**
     * Generates an identifiable hashed MD5 key for the request.
     *
     * @param account The account data for this request.
     * @param pendingUrl URL checked against the account's site and aliases.
     * @param request The request to identify.
     * @param userName Added to the key when the account asks for it.
     * @param appConfig Cache settings of the app.
     */
    public CacheKey(Account account, String pendingUrl, HttpRequest request, String userName, AppConfig appConfig) {
        try {
            this.digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Error getting MD5 digest.", e);
        }

        // Create clone of request to make changes to.
        HttpRequest requestCopy;

        try {
            // The request is rebuilt from its header text so that filters below change a copy; if
            // parsing fails the original request is used and may be changed.
            requestCopy = new HttpRequest(request.getHeadersString());
            requestCopy.setBody(request.getBody());
        } catch (ParseException ignored) {
            requestCopy = request;
        }

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

        HttpHeaders headers = null;

        try {
            if (requestCopy.getRequestLine().method.equalsIgnoreCase("GET")) {
                requestCopy = appConfig.getCache().getGetConfig(appConfig.isUrlIgnoreCase(), requestCopy.getRequestLine().url, requestCopy.getHeadersString()).apply(requestCopy);
            } else {
                requestCopy = appConfig.getCache().getPostConfig(appConfig.isUrlIgnoreCase(), requestCopy.getRequestLine().url, requestCopy.getHeadersString(), requestCopy.getBodyString()).apply(requestCopy);
            }
            // Headers are kept only when a filter was applied; otherwise they are cloned from the
            // request further down.
            headers = requestCopy.getHeaders();
        } catch (NotFoundException nf) {
            // No filter for this request
        } catch (ParseException e) {
            logger.error(TextBuilders.newStringBuilder("Unable to apply request filter: ").append(requestCopy.getRequestLine()).toString(), e);
        }

        // Add host and port to the digest when needed, then digest the URL
        String url;
        // Host and port go into the key only for URLs outside the account's site and aliases, so
        // the same path on another host gets its own entry.
        if (appConfig.isAllowHostPortInLookupKey()) {
            if (!UrlMatcher.isAllowedUrl(account.getUrl(), account.getSiteAliasesPatterns(), pendingUrl)) {
                addHostPort(pendingUrl);
            }
        } else if (appConfig.isAllowHostPortInLookupKeySiteRoot()) {
            String filePart = UrlMatcher.getFilePart(pendingUrl);
            // Here host and port are added only for a site root, where the file part is exactly
            // "/".
            if (filePart.equals("/")) { // Site root.
                if (!UrlMatcher.isAllowedUrl(account.getUrl(), account.getSiteAliasesPatterns(), pendingUrl)) {
                    addHostPort(pendingUrl);
                }
            }
        }

        url = requestCopy.getRequestLine().url;
        // The URL is upper-cased before digesting, so URLs differing only in case share a key.
        updateDigest(url);

        // Include the user name when the account asks for it.
        if (account.isUsernameInLookupKey()) {
            // The user name is upper-cased too, so names differing only in case share entries; a
            // null userName throws here.
            digest.update(userName.toUpperCase().getBytes());
        }

        // Digest the method.
        method: if (true) {
            String method = requestCopy.getRequestLine().method;
            updateDigest(method);
        }

        // Filter request headers.
        headers: if (true) {

            if (headers == null) { // Headers of the filtered request may already be set.
                headers = requestCopy.getHeaders().cloneHttpHeaders();
            }

            // Now remove headers as specified by the lookup config. (Removing
            // multiple times from a header doesn't matter).

            // App lookup config first, global one as fallback.
            CacheLookupConfig cl = null;
            // The app lookup config takes precedence; the global one is used only when the app has
            // none.
            try {
                cl = appConfig.getCache().getCacheLookup();
            } catch (NotFoundException nf) {
                // Fall back to the global config
            }

            if (cl == null) {
                cl = globalConfig.getCacheLookup();
            }

            if (cl != null) {
                String[] filteredHeaders = cl.getFilteredHeaders();
                for (String filteredHeader : filteredHeaders) {
                    headers.remove(filteredHeader, false);
                }
            }

            // Multi-Language Cache should be accounted for.
            if (globalConfig.getMultiLanguageCache()) {
                // With a multi-language cache only these four Accept headers leave the key, so
                // Accept-Language still separates entries.
                headers.remove(HttpHeaders.HttpHeaderType.ACCEPT);
                headers.remove(HttpHeaders.HttpHeaderType.ACCEPT_CHARSET);
                headers.remove(HttpHeaders.HttpHeaderType.ACCEPT_ENCODING);
                headers.remove(HttpHeaders.HttpHeaderType.ACCEPT_RANGES);
            } else {
                // Remove all headers that start with "Accept"
                headers.removeStartsWith("accept", false);
            }

            headers.removeStartsWith("ua-", false);
            headers.removeStartsWith("x-android-", false);
        }

        // Update digest for body, if present. (eg POST).
        body: if (true) {
            byte[] body = requestCopy.getBody();
            // An empty body adds nothing, so an empty POST body and no body give the same key.
            if (body != null && body.length > 0) {
                digest.update(body);
            }
        }

        // Digest header.
        header: if (true) {
            // Digest order is host and port, URL, user name, method, body, headers; changing it
            // changes every key and orphans existing entries.
            updateDigest(headers.toString());
        }

        // Get the hexadecimal hash result.
        this.key = HashUtils.toHex(digest.digest());

        this.path = requestCopy.getRequestLine().url;

        if (Assertions.DEBUG || logger.isDebugEnabled()) {
            // Dumps are filled only when debugging, so headersDump and bodyDump are null
            // otherwise.
            this.headersDump = headers.toString().replaceAll("\r\n", "\\r\\n");

            // Log body dump of POST, if x-form-urlencoded
            byte[] body = requestCopy.getBody();
            if (body != null) {
                String ct = headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_TYPE);
                if (ct != null && ct.matches("(?i).*application/x-www-form-urlencoded.*")) {
                    this.bodyDump = new String(body).replaceAll("\r\n", "\\r\\n");
                }
            }
        }
    }

    /**
     * Update the digest through a new MessageDigest.update() call
     *
     * @param value upper-cased before it is digested
     */
    public final void updateDigest(String value) {
        digest.update(value.toUpperCase().getBytes());
    }

    public final void addHostPort(String url) {
        try {
            URL u = new URL(url);
            updateDigest(u.getHost() + ":" + u.getPort());
        } catch (MalformedURLException e) {
            logger.error("Bad URL given: " + url, e);
        }
    }

    public String getBodyDump() {
        return bodyDump == null ? "" : bodyDump;
    }

    /**
     * @return the hexadecimal MD5 key of the request.
     */
    @Override
    public String toString() {
        return key;
    }

}
