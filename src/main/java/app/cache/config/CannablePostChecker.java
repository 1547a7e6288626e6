/*
 * Decides whether a request counts as a canned POST by combining its method with the account's app
 * configuration.
 */
package app.cache.config;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;

import app.account.config.AccountHelper;

import org.slf4j.Logger;

/**
 * Determines if a non-GET request is configured as a canned POST.
 */
public class CannablePostChecker {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CannablePostChecker.class.getName());

    public static boolean isCannablePost(Account account, String url, HttpRequest request, String body) {
        AppConfig config = AccountHelper.resolveAppConfig(account);
        boolean rval;
        // GET is never cannable, and the method comparison is case-sensitive. Any other method is
        // cannable only when the app configuration matches the URL, the full request text and the
        // body. The configuration is resolved even for GET.
        if (!request.getRequestLine().method.equals("GET")
                && config.isCannedPost(url, request.toString(), body)) {
            LOG.debug(new StringBuilder("Request is cannable, method = ")
                .append(request.getRequestLine().method)
                .append(" url = ")
                .append(url)
                .append(" headers = ")
                .append(request.toString()).toString());
            rval = true;
        } else {
            rval = false;
        }
        return rval;
    }

}
