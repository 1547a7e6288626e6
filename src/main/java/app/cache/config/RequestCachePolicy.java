/*
 * Decides whether a request may be cached for an account and, for a matching POST config, may
 * reset the account's freshness expiry or record a max-age override that callers read afterwards
 * through the getter.
 */
package app.cache.config;

import app.account.config.AccountHelper;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachePostConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import org.slf4j.Logger;

public class RequestCachePolicy {


    // object fields ---------------------------------------------------------------------------


    public final static Logger logger = MoboLogger.INSTANCE.getLogger(RequestCachePolicy.class.getName());

    /**
     * The max-age configured for the last checked POST request, or null if none was found.
     */
    public Long maxAgeOverride = null;

    public final Preferences preferences;


    // constructors ----------------------------------------------------------------------------


    public RequestCachePolicy(Preferences preferences) {
        this.preferences = preferences;
    }


    // public methods --------------------------------------------------------------------------


    public Long getMaxAgeOverride() {
        return maxAgeOverride;
    }


    public boolean checkCachePolicy(final ConnectionStateManager connectionStateManager, final Account account, final String url, final HttpRequest httpRequest, final String body) {
        // Without an account nothing is cachable; with one, any method other than POST, compared
        // case-sensitively, stays cachable.
        if(account == null)
            return(false);
        AppConfig appConfig = AccountHelper.resolveAppConfig(account);
        boolean cachableV = true;
        // Single-element array used as an out parameter that the POST check fills with the
        // matching config.
        CachePostConfig[] cachePostConfig = { null };
        if(httpRequest.getRequestLine().method.equals("POST")) {
            if(!appConfig.isCachedPost(url, httpRequest.toString(), body, cachePostConfig)) {
                logger.debug("Request not cachable, method = " + httpRequest.getRequestLine().method + " url = " + url + " headers = " + httpRequest.getHeadersString());
                cachableV = false;
            }
        }
        // The config is applied even when the POST was judged not cachable, as long as the check
        // filled it in.
        if(cachePostConfig[0] != null) {
            if(cachePostConfig[0].isClearFreshnessWindow())
                connectionStateManager.expirations.put(account.getUid(), 0L);
            if(preferences.getReadCacheMode() == Preferences.CacheFreshnessOptions.INTELLIGENTLY_FRESH) {
                try {
                    // This is the only place the override is assigned and it is never reset, so a
                    // later request without one keeps the earlier value.
                    maxAgeOverride = cachePostConfig[0].getMaxAge();
                    logger.debug("Max-age override configured: request=" + url + " maxAgeOverride=" + maxAgeOverride);
                } catch(NotFoundException e) {
                    // no override configured
                }
            }
        }
        return(cachableV);
    }

}
