/*
 * Parses a response from source text, then strips headers according to the account's cache
 * configuration. The three-argument constructor parses through the superclass, stores the account
 * and runs filterHeaders. filterHeaders first drops Set-Cookie values that the config excludes,
 * then removes every header that the Cache-Control parser lists as a no-cache field. A main method
 * parses a sample header block and prints its Cache-Control values.
 */
package com.velledex.cache.util;

import com.velledex.common.config.CacheConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpResponse;

import app.cache.config.CacheControlParser;
import app.account.config.AccountHelper;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class FilteredResponseHeaders extends HttpResponse {
    private static final long serialVersionUID = -6921292261798662638L;
    private static final Logger _logger = MoboLogger.INSTANCE.getLogger(FilteredResponseHeaders.class.getName());

    private final Account _acct;

    public FilteredResponseHeaders(Account acct, String src) throws ParseException, ObjectManagerException, NotFoundException {
        // Falls back to HttpMessage.DEFAULT_CHARSET when no charset is given.
        this(acct, src, HttpMessage.DEFAULT_CHARSET);
    }

    private void filterHeaders() throws ObjectManagerException, NotFoundException  {
        // A NotFoundException from config lookup only skips cookie filtering; the no-cache
        // handling below still runs.
        try {
            CacheConfig config=AccountHelper.resolveAppConfig(this._acct).getCache();

            // Cookie filtering runs only when the exclusion setting is present in the config.
            if( config.getExcludeSetCookies() != null ) {
                handleExcludeSetCookies(config);
            }
        } catch (NotFoundException nService) {
        }
        handleNoCacheHeader();
    }

    private void handleExcludeSetCookies(CacheConfig config) {
        if( getHeaders() != null ) {
            List<String> setCookies=getHeaders().getValues(HttpHeaders.HttpHeaderType.SET_COOKIE);
            if( setCookies!=null ) {
                // An explicit iterator lets matching entries be removed during the loop without a
                // ConcurrentModificationException.
                for (Iterator<String> iterator=setCookies.iterator(); iterator.hasNext(); ) {
                    String setCookie=iterator.next();
                    _logger.debug("Examining Set-Cookie: "+setCookie);
                    if( config.isSetCookieExcluded(setCookie) ) {
                        _logger.debug("Filtered out Set-Cookie: " + setCookie);
                        iterator.remove();
                    }
                }
            }
        }
    }

    private void handleNoCacheHeader() {
        // Built from this response, so it runs only after parsing and after cookie filtering.
        final CacheControlParser effectiveConfig =new CacheControlParser(this);

        try {
            List<String> noCacheFields = effectiveConfig.noCacheFields;
            // A missing list is signalled with NotFoundException, which the catch below swallows,
            // so the method returns with the headers unchanged.
            if( noCacheFields==null ) {
                // Nothing to do...
                throw new NotFoundException("No no-cache fields set");
            }
            for (String noCacheField : noCacheFields) {
                // Each entry is used as a header name and that header is removed.
                getHeaders().remove(noCacheField);
            }
        } catch (NotFoundException nService) {
        }
    }

    public static void main(String[] args) throws ParseException {

        // Sample header block for checking by hand how Cache-Control values are split; nothing in
        // the class calls main.
        HttpHeaders headers= new HttpHeaders("Date: Sat, 19 Jun 2010 00:05:40 GMT\r\n" +
                "Expires: -1\r\n" +
                "Cache-Control: private, max-age=0\r\n" +
                "Content-Type: text/html; charset=UTF-8\r\n" +
                "Content-Encoding: gzip\r\n" +
                "Server: gws\r\n" +
                "Content-Length: 2986\r\n" +
                "X-XSS-Protection: 1; mode=block\r\n" +
                "X-Cache: MISS from .\r\n" +
                "Via: 1.0 .:8000 (squid)\r\n" +
                "Connection: keep-alive\r\n" +
                "\r\n" +
                "200 OK");
        for( String hdr : headers.getValues(HttpHeaders.HttpHeaderType.CACHE_CONTROL) ) {
            System.out.println(hdr);
        }
    }

    public FilteredResponseHeaders(Account acct, String src, Charset cSet) throws ParseException, ObjectManagerException, NotFoundException {
        super(src, cSet);
        // Assigned before filterHeaders because the config is resolved from this account.
        this._acct=acct;
        filterHeaders();
    }
}
