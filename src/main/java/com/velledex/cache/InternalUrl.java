/*
 * Maps request URLs aimed at the internal cache host to the RequestHandler class that serves them.
 * Each constant derives a lowercase path prefix from its own name and a regex built on
 * CacheConstants.INTERNAL_URL_PATTERN. Two constants replace that default matching with a
 * case-insensitive exact match on a policy file name. getHandler scans the constants in
 * declaration order, takes the first whose isMatch accepts the URL, and builds the handler
 * reflectively, passing it the path from getPath. The base path is mutable state on a shared enum
 * constant, so a setBasePath call changes getPath for every later caller.
 */
package com.velledex.cache;

import com.velledex.utilities.exceptions.NotFoundException;

import app.util.text.TextBuilders;
import app.cache.CacheConstants;
import app.cache.handler.AccountListHandler;
import app.cache.handler.ClientAccessHandler;
import app.cache.handler.CrossDomainHandler;
import app.cache.handler.DebugRequestHandler;
import app.cache.handler.AccountUrlCheckHandler;
import app.cache.handler.ProxyContext;
import app.cache.handler.RequestHandler;
import app.cache.handler.RewriteHandler;
import app.cache.request.OpenCacheRequest;
import app.core.extender.AppExtender;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Enum defining the internal URLs.
 */
public enum InternalUrl
{
    /**
     * Only constant given a base path; setBasePath turns the empty string into the absolute path
     * of the working directory, so this handler receives paths resolved under it.
     */
    ASSETS(RewriteHandler.class, ""),

    LOOKUPKEY(DebugRequestHandler.class),

    ENUM_SITES(AccountListHandler.class),

    IS_SITE_UP(AccountUrlCheckHandler.class),

    /**
     * Silverlight: matches clientaccesspolicy.xml requests.
     */
    CLIENTACCESSPOLICY(ClientAccessHandler.class)
    {
        private static final String CLIENTACCESSPOLICY_FILENAME = "clientaccesspolicy.xml";
        // The field in this constant's body replaces the default pattern; CASE_INSENSITIVE lets
        // "ClientAccessPolicy.xml" match, and matches() needs the whole string, so a query string
        // or extra path segment fails.
        private Pattern _internalUrlPattern = Pattern.compile(
            CacheConstants.INTERNAL_URL_PATTERN + "/" + CLIENTACCESSPOLICY_FILENAME, Pattern.CASE_INSENSITIVE);

        @Override
        public boolean isMatch(String url)
        {
            return _internalUrlPattern.matcher(url).matches();
        }

    },

    /**
     * Flash: matches crossdomain.xml requests.
     */
    CROSSDOMAIN(CrossDomainHandler.class)
    {
        private static final String CLIENTACCESSPOLICY_FILENAME = "crossdomain.xml";
        // Same scheme as above: whole-string, case-insensitive match on crossdomain.xml in place
        // of the default prefix pattern.
        private Pattern _internalUrlPattern = Pattern.compile(CacheConstants.INTERNAL_URL_PATTERN + "/" + CLIENTACCESSPOLICY_FILENAME, Pattern.CASE_INSENSITIVE);

        @Override
        public boolean isMatch(String url)
        {
            return _internalUrlPattern.matcher(url).matches();
        }

    },

    ;

    /**
     * Returns the handler for an internal URL.
     *
     * @param request client request
     * @param context context of client request
     * @return handler or null if no handler
     */
    public static RequestHandler getHandler(OpenCacheRequest request, AppExtender extender, ProxyContext context) throws NotFoundException
    {
        // Declaration order decides ties: the first constant whose isMatch accepts the URL wins.
        for (InternalUrl internalUrl : values())
        {
            if (internalUrl.isMatch(request.url))
            {
                try
                {
                    // getConstructor finds only public constructors, so every handler class needs
                    // a public one taking exactly these four parameter types in this order.
                    Constructor<? extends RequestHandler> c = internalUrl._clazz.getConstructor(OpenCacheRequest.class, AppExtender.class, ProxyContext.class, String.class);
                    return c.newInstance(request, extender, context, internalUrl.getPath(request.url));
                }
                catch (Exception e)
                {
                    // Any failure here, including a MalformedURLException from getPath or an
                    // exception thrown by the handler constructor, surfaces as an unchecked
                    // IllegalStateException.
                    throw new IllegalStateException("Unable to instantiate handler", e);
                }
            }
        }
        // Null tells the caller the URL is not internal.
        return null;
    }

    public static boolean isInternalUrl(String url)
    {
        for (InternalUrl internalUrl : values())
        {
            if (internalUrl.isMatch(url))
            {
                return true;
            }
        }
        return false;
    }

    public static String makeInternalUrlBase(String url) throws MalformedURLException
    {
        return new URL(url).getProtocol() + "://" + CacheConstants.INTERNAL_HOST;
    }

    private final Class<? extends RequestHandler> _clazz;
    private final String _baseName;
    private final String _baseUrl;
    private final String _containsPattern;
    private final Pattern _pattern;

    /**
     * Not final: setBasePath can rewrite it after construction, and since each constant is a
     * single shared instance the change is seen everywhere.
     */
    private String _basePath;

    InternalUrl(Class<? extends RequestHandler> clazz)
    {
        this(clazz, null);
    }

    InternalUrl(Class<? extends RequestHandler> clazz, String basePath)
    {
        setBasePath(basePath);

        _baseName = TextBuilders.newStringBuilder("/").append(name().toLowerCase()).toString();
        _baseUrl = TextBuilders.appendTwoBuilder(new StringBuilder(), CacheConstants.INTERNAL_HOST, _baseName);
        // Requires "/<lowercase name>/" followed by anything, across the whole string; for ASSETS
        // that is INTERNAL_URL_PATTERN + "/assets/.*". The match is case-sensitive, and a URL
        // ending in "/assets" with no trailing slash is not matched.
        _pattern = Pattern.compile(CacheConstants.INTERNAL_URL_PATTERN + _baseName + "/.*");
        _clazz = clazz;

        // INTERNAL_HOST/<name>
        _containsPattern = TextBuilders.newStringBuilder(CacheConstants.INTERNAL_HOST).append(File.separator).append(name().toLowerCase()).toString();
    }

    /*
     * return if the given string is a fragment of the internal url.
     */
    public boolean contains(String string)
    {
        // Plain case-sensitive substring test against INTERNAL_HOST, the platform file separator
        // and the lowercase name.
        return string.contains(_containsPattern);
    }

    public String getBaseName()
    {
        return _baseName;
    }

    public String getBaseUrl()
    {
        return _baseUrl;
    }

    public String getPath(String url) throws MalformedURLException
    {
        // With an empty base path the result is the sub-path alone; for ASSETS it is the
        // working-directory path followed by the sub-path.
        return _basePath + getSubPath(url);
    }

    public String getSubPath(String url) throws MalformedURLException
    {
        // Strips the "/<name>" prefix by length alone; for path "/assets/img/a.png" and _baseName
        // "/assets" (7 chars) the result is "/img/a.png". A path shorter than the prefix makes
        // substring throw.
        return new URL(url).getPath().substring(_baseName.length());
    }

    public boolean isMatch(String url)
    {
        return _pattern.matcher(url).matches();
    }

    public void setBasePath(String basePath)
    {
        // Null becomes "" so getPath adds nothing; a non-null value is made absolute against the
        // working directory.
        _basePath = basePath == null ?
                "" :
                new File(basePath).getAbsolutePath();
    }

}
