/*
 * Holds the settings for form-based login: login and target URLs, a regex that recognises login
 * URLs, form selectors, crawl actions to run before and after, request config, and matchers for
 * watched login and logout requests. validate must run before isLoginUrl or getLoginUrlFromUrl,
 * because it is the only place that compiles detectLoginUrl into the pattern they use; without it
 * both throw NotFoundException. Several getters throw NotFoundException for unset values, while
 * the action getters return empty arrays instead.
 */
package com.velledex.common.config;

import com.velledex.common.crawl.CrawlPlan.CrawlAction;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The common config for form-based authentication.
 */
public class FormAuthConfig implements MoboConfigBase
{
    private static final long serialVersionUID = -6502178484365432628L;

    private String delegate;

    private String detectLoginUrl;

    /**
     * Derived from detectLoginUrl only by validate; setDetectLoginUrl does not update it, so
     * validate must run again after the string changes.
     */
    private Pattern detectLoginUrlPattern;

    private String errorHTML;

    private String errorSelector;

    private FormSelectorsConfig formSelectors;

    private boolean loginAlways;

    private String loginTargetUrl;

    private String loginUrl;

    private CrawlAction[] postActions;

    private CrawlAction[] preActions;

    private CacheConfig requests;

    /**
     * The expected cookie or session key name usually used by this authentication mechanism.
     */
    private String sessionKeyName;

    private String submitTarget;

    private RequestMatcherConfig[] watchLogins;

    private RequestMatcherConfig[] watchLogouts;

    public FormAuthConfig()
    {
        this.loginAlways = false;
        // Defaults: login is not forced, and the session key is SID.
        this.sessionKeyName = "SID";
    }

    public String getDelegate()
    {
        return this.delegate;
    }

    public String getDetectLoginUrl()
    {
        return this.detectLoginUrl;
    }

    public String getErrorHTML()
    {
        return this.errorHTML;
    }

    public String getErrorSelector()
    {
        return this.errorSelector;
    }

    public FormSelectorsConfig getFormSelectors() throws NotFoundException
    {
        // Unset selectors throw instead of returning null, so callers must handle
        // NotFoundException.
        if (this.formSelectors == null)
        {
            throw new NotFoundException("No form defined.");
        }

        return this.formSelectors;
    }

    public String getLoginTargetUrl() throws NotFoundException
    {
        if (this.loginTargetUrl == null)
        {
            // Falls back to loginUrl, so this throws only when both URLs are unset.
            return getLoginUrl();
        }

        return this.loginTargetUrl;
    }

    public String getLoginUrl() throws NotFoundException
    {
        if (this.loginUrl == null)
        {
            throw new NotFoundException("No login URL configured.");
        }

        return this.loginUrl;
    }

    public String getLoginUrlFromUrl(String loginUrl) throws NotFoundException
    {
        if (this.detectLoginUrlPattern == null)
        {
            throw new NotFoundException("No login URL pattern configured.");
        }

        // matches() requires the whole URL to match the pattern, not just a substring. A null URL
        // makes Pattern.matcher throw NullPointerException.
        final Matcher matcher = this.detectLoginUrlPattern.matcher(loginUrl);
        if (matcher.matches())
        {
            // Returns the last capturing group. With the pattern .*\?next=(.*) and the URL
            // a?next=/home it returns /home. With no groups, groupCount is 0, so group(0) returns
            // the whole URL.
            return matcher.group(matcher.groupCount());
        }

        throw new NotFoundException(loginUrl + " is not a login form");
    }

    public CrawlAction[] getPostActions()
    {
        // Unset actions yield a new empty array on each call, so callers can loop without a null
        // check.
        return this.postActions == null ? new CrawlAction[0] : this.postActions;
    }

    public CrawlAction[] getPreActions()
    {
        return this.preActions == null ? new CrawlAction[0] : this.preActions;
    }

    /**
     * Get the configured requests.
     * @throws NotFoundException when this request list has never been assigned.
     */
    public CacheConfig getRequests() throws NotFoundException
    {
        if (this.requests == null)
        {
            throw new NotFoundException("No request configs");
        }

        return this.requests;
    }

    public String getSessionKeyName()
    {
        return this.sessionKeyName;
    }

    public String getSubmitTarget()
    {
        return this.submitTarget;
    }

    public RequestMatcherConfig[] getWatchLogins()
    {
        // Unlike the action getters, this can return null when no matchers were set.
        return this.watchLogins;
    }

    public RequestMatcherConfig[] getWatchLogouts()
    {
        return this.watchLogouts;
    }

    public boolean isLoginAlways()
    {
        return this.loginAlways;
    }

    public boolean isLoginUrl(String url) throws NotFoundException
    {
        if (this.detectLoginUrlPattern == null)
        {
            throw new NotFoundException("No login URL pattern configured.");
        }

        final Matcher matcher = this.detectLoginUrlPattern.matcher(url);
        return matcher.matches();
    }

    public boolean isWatchedLogin(boolean internal, String scheme, String domain, String path)
    {
        if (this.watchLogins == null)
        {
            return false;
        }

        // Returns true at the first matcher that accepts the request; a null list means nothing is
        // watched.
        for (final RequestMatcherConfig watched : this.watchLogins)
        {
            if (watched.isMatch(internal, scheme, domain, path))
            {
                return true;
            }
        }

        return false;
    }

    public boolean isWatchedLogout(boolean internal, String scheme, String domain, String path)
    {
        if (this.watchLogouts == null)
        {
            return false;
        }

        for (final RequestMatcherConfig watched : this.watchLogouts)
        {
            if (watched.isMatch(internal, scheme, domain, path))
            {
                return true;
            }
        }

        return false;
    }

    public void setDelegate(String delegate)
    {
        this.delegate = delegate;
    }

    public void setDetectLoginUrl(String url)
    {
        this.detectLoginUrl = url;
    }

    public void setErrorHTML(String errorHTML)
    {
        this.errorHTML = errorHTML;
    }

    public void setErrorSelector(String errorSelector)
    {
        this.errorSelector = errorSelector;
    }

    public void setFormSelectors(FormSelectorsConfig formSelectors)
    {
        this.formSelectors = formSelectors;
    }

    public void setLoginAlways(boolean loginAlways)
    {
        this.loginAlways = loginAlways;
    }

    public void setLoginTargetUrl(String url)
    {
        this.loginTargetUrl = url;
    }

    public void setLoginUrl(String loginUrl)
    {
        this.loginUrl = loginUrl;
    }

    public void setPostActions(CrawlAction[] actions)
    {
        this.postActions = actions;
    }

    public void setPreActions(CrawlAction[] actions)
    {
        this.preActions = actions;
    }

    public void setRequests(CacheConfig requests)
    {
        this.requests = requests;
    }

    public void setSessionKeyName(String sessionKeyName)
    {
        this.sessionKeyName = sessionKeyName;
    }

    public void setSubmitTarget(String submitTarget)
    {
        this.submitTarget = submitTarget;
    }

    public void setWatchLogins(RequestMatcherConfig[] logins)
    {
        this.watchLogins = logins;
    }

    public void setWatchLogouts(RequestMatcherConfig[] logouts)
    {
        this.watchLogouts = logouts;
    }

    @Override
    public void validate() throws IllegalArgumentException
    {
        if (this.detectLoginUrl != null)
        {
            try
            {
                // Runs on every validate call and replaces any earlier pattern. When
                // detectLoginUrl is null, a previously compiled pattern is kept.
                this.detectLoginUrlPattern = Pattern.compile(this.detectLoginUrl);
            }
            catch (PatternSyntaxException e)
            {
                // Only the syntax error's message is kept in the new exception; the
                // PatternSyntaxException is not attached as its cause.
                throw new IllegalArgumentException(new StringBuilder("Invalid login URL pattern: ").append(this.detectLoginUrl)
                                                                                                   .append(" error=")
                                                                                                   .append(e.getMessage())
                                                                                                   .toString());
            }
        }

        if (this.requests != null)
        {
            // The nested request config is validated only when present; form selectors, actions
            // and matchers are not checked here.
            this.requests.validate();
        }
    }
}
