/*
 * Chooses the request handler for a cache read by asking handler factories in a fixed order and
 * returning the first that accepts. The app configuration, extender and offline flag are resolved
 * once, before any factory runs, and passed to the candidates that use them. The generic cache
 * handler is built only after every earlier factory declines.
 */
package app.cache.config;

import com.velledex.cache.InternalUrl;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.cache.authentication.AuthenticationFailedException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.core.extender.AppExtender;
import app.account.config.AccountHelper;
import app.cache.handler.CacheRequestHandler;
import app.cache.handler.OfflineResponseHandler;
import app.cache.handler.ProxyContext;
import app.cache.handler.RequestHandler;
import app.cache.handler.TransformResponseHandler;
import app.cache.request.OpenCacheRequest;

import org.slf4j.Logger;

public class CacheReadHandlerFactory {

    public static final Logger LOG  = MoboLogger.INSTANCE.getLogger(CacheReadHandlerFactory.class.getSimpleName());

    /**
     * Handlers are tried in order: internal URL, offline, transform, then the generic cache
     * handler. NotFoundException from a factory means "not applicable, try the next".
     */
    public RequestHandler createHandler(ProxyContext proxyContext, Account account, OpenCacheRequest request) {
        AppConfig config = AccountHelper.resolveAppConfig(account);
        AppExtender extender=CacheUtils.getAppExtender(account);
        // The offline flag is looked up even when an internal URL handler wins. The database must
        // be an AccountManagerLookup, or the cast fails before any handler is tried.
        boolean offlineMode = ((AccountManagerLookup) proxyContext.getDatabase())
                .checkAccountFlag(account, proxyContext.getContext().isEnabled());

        try {
            RequestHandler internal = InternalUrl.getHandler(request, extender, proxyContext);
            // A null result declines the same way a NotFoundException does.
            if (internal != null) {
                return internal;
            }
        } catch (NotFoundException ex) {
        }
        try {
            return OfflineResponseHandler.createOfflineHandler(offlineMode, config, request, proxyContext, extender);
        } catch (NotFoundException ex) {
        } try {
            // An authentication failure here also falls through to the generic handler rather than
            // failing the request.
            return TransformResponseHandler.createTransformHandler(account, config, request, proxyContext, extender);
        }  catch(NotFoundException | AuthenticationFailedException ex) { }
        try {
            return new CacheRequestHandler(proxyContext, request, extender);
        }  catch(RuntimeException ex) {
            // A construction failure of the generic handler is logged here and rethrown unchanged.
            LOG.warn("Error creating OpenCacheReadHandler", ex);
            throw ex;
        }
    }

}
