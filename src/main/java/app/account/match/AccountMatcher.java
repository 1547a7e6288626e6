/*
 * Collects static helpers for the proxy side of the app: choosing which stored account serves a
 * request URL, summing Wi-Fi session counters, building SQLite queries, wrapping broadcasts and
 * pending intents, naming telephony states, checking network and VPN state, showing the premium
 * dialog, and deciding on server authentication, freshness and custom responses. findBestAccount
 * narrows the candidates by path, then by file, then by query or reference, and falls back to the
 * closest parent path or to the source account. The class keeps no state of its own.
 * evaluateServerAuth records accounts in the caller's AccountRegistry, and sendCustomResponse
 * hands its response to the caller's CacheRequestRegistry, which sendCannedResponse also goes
 * through.
 */
package app.account.match;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.account.config.AccountHelper;
import app.cache.config.ByteArrayBody;
import app.cache.config.CacheRequestRegistry;
import app.cache.config.ConnectionStateManager;
import app.cache.config.ResponseFreshness;
import app.cache.handler.ProxyResponse;
import com.velledex.cache.config.Configuration;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;
import java.io.File;
import app.core.ui.settings.listeners.ActionCallbacks;
import app.core.ui.settings.listeners.ActionClickListener;
import app.core.ui.settings.listeners.DismissListener;
import app.core.ui.settings.listeners.SecondaryClickListener;
import app.http.headers.UrlMatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.Button;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.database.sqlite.SQLiteQueryBuilder;

import app.cache.sqlstore.WifiSessionDao;
import app.client.Repositories;
import app.preferences.PhaseTimes;
import com.velledex.common.datausage.Utils;
import usage.stats.CounterState;

import java.sql.SQLException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.velledex.utilities.NetworkTrafficRedirectingState;

import org.slf4j.Logger;

public class AccountMatcher {
    public static final Logger LOG =
        MoboLogger.INSTANCE.getLogger(AccountMatcher.class.getName());

    /**
     * Returns best account for the requested url, or source when no better one is found
     */
    public static Account findBestAccount(
        URL requestUrl, Account source, List<Account> accounts) {
        // Case sensitivity for every comparison below comes from the source account's app config,
        // not from each candidate's own config.
        AppConfig appConfig = AccountHelper.resolveAppConfig(source);
        boolean isIgnoreCase = appConfig.isUrlIgnoreCase();

        // collect the accounts whose path equals the request path
        ArrayList<Account> submatchAccounts = new ArrayList<>();

        // An account whose URL does not parse is logged and skipped, here and in every later pass,
        // so it can never be returned unless it is the source.
        for (Account account : accounts) {
            try {
                URL thisUrl = new URL(account.getUrl());
                String acctPath = thisUrl.getPath();
                String reqPath = requestUrl.getPath();

                if (valuesMatch(acctPath, reqPath, isIgnoreCase)) {
                    // make sure the paths are exactly equal
                    submatchAccounts.add(account);
                }

            } catch (MalformedURLException e) {
                LOG.warn("Error parsing url: " + account.getUrl(), e);
            }
        }

        // no matches that EXACTLY match the request path, so look for the closest parent path
        if (submatchAccounts.isEmpty()) {
            boolean isIgnoreCase_ = appConfig.isUrlIgnoreCase();
            // depth counts how many parent steps the request path needed before it equalled an
            // account path, and the smallest count wins; it starts at MAX_VALUE so the first match
            // always counts.
            int depth = Integer.MAX_VALUE;
            // With no parent match at all, the source account is returned.
            Account bestAccount = source;
            for (Account account : accounts) {
                try {
                    URL thisUrl = new URL(account.getUrl());
                    String acctPath = thisUrl.getPath();

                    if ("/".equals(acctPath)) {
                        // a root path is never taken as a parent match
                        continue;
                    }

                    String checkPath = requestUrl.getPath();

                    // Lowercasing here only affects the prefix test; the loop below still compares
                    // through valuesMatch with the same flag.
                    if (isIgnoreCase_) {
                        checkPath = checkPath.toLowerCase();
                        acctPath = acctPath.toLowerCase();
                    }

                    // /test/
                    // match -> /test/1 (the sub-path of the url)
                    if (checkPath.startsWith(acctPath)) {

                        // we try up to 2k lookups for the parent url:
                        // /test/test/test/test/....
                        // tests the / each time.
                        URL checkUrl = requestUrl;
                        // Each pass compares the account path with the current path and then steps
                        // one parent up. If the parent of /a/b/c is /a/b, an account at /a/b
                        // matches after one step, so its depth is 1. The loop stops on a match,
                        // when getParentUrl throws NotFoundException, or after 2048 steps.
                        for (int i = 0; i < 2048; i++) {
                            if (valuesMatch(acctPath, checkUrl.getPath(), isIgnoreCase_)) {
                                // The test is strictly less than, so on equal depth the account
                                // that appears earlier in the list keeps the win.
                                if (i < depth) {
                                    bestAccount = account;
                                    depth = i;
                                }
                                break;
                            }
                            try {
                                checkUrl = UrlMatcher.getParentUrl(checkUrl);
                            } catch (NotFoundException e) {
                                break;
                            }
                        }
                    }
                } catch (MalformedURLException e) {
                    LOG.warn("Invalid url: " + account.getUrl());
                }
            }
            return bestAccount;
        }

        // find the best matching file
        if (!submatchAccounts.isEmpty()) {
            // filter for the best matched file
            Account bestAccountWithNullRef = null;
            // These fallbacks hold the first candidate that has no query or no reference while the
            // request has one.
            Account bestAccountWithNullQuerystring = null;
            boolean fileIgnoreCase = appConfig.isUrlIgnoreCase();
            // URL.getFile returns the path plus the query, so eqFile holds the candidates whose
            // query also equals the request's query.
            ArrayList<Account> eqFile = new ArrayList<>();
            for (Account account : submatchAccounts) {
                try {
                    URL thisUrl = new URL(account.getUrl());
                    if (valuesMatch(thisUrl.getFile(), requestUrl.getFile(), fileIgnoreCase)) {
                        eqFile.add(account);
                    }
                } catch (MalformedURLException e) {
                    LOG.warn("Error parsing url: " + account.getUrl(), e);
                }
            }

            // With no equal file, the candidates are checked in list order for a query that is
            // either absent on both sides or equal.
            if (eqFile.isEmpty()) {
                // no account has an equal file, so compare the query strings
                boolean ignoreCase = appConfig.isUrlIgnoreCase();
                for (Account account : submatchAccounts) {
                    try {
                        URL thisUrl = new URL(account.getUrl());

                        // Only the first account without a query is kept, and only when the
                        // request has a query; it is used once no account returned inside the
                        // loop.
                        if ((bestAccountWithNullQuerystring == null)
                            && (null == thisUrl.getQuery())
                            && (null != requestUrl.getQuery())) {
                            bestAccountWithNullQuerystring = account;
                        }

                        // allow two null query strings
                        if ((null == thisUrl.getQuery()) && (null == requestUrl.getQuery())) {
                            return account;
                        }

                        // find the first account with a matching query
                        if (valuesMatch(thisUrl.getQuery(), requestUrl.getQuery(), ignoreCase)) {
                            return account;
                        }
                    } catch (MalformedURLException e) {
                        LOG.warn("Error parsing url: " + account.getUrl(), e);
                    }
                }
                // If no account has a missing or matching query, the source account is returned.
                return bestAccountWithNullQuerystring != null ? bestAccountWithNullQuerystring : source;

            } else {

                // filter for accounts with the same url as the request
                boolean ignoreCase = appConfig.isUrlIgnoreCase();
                // isSameUrl compares the full request string with each account URL; the first
                // equal account in list order is returned.
                ArrayList<Account> eqReference = new ArrayList<>();
                for (Account account : eqFile) {
                    if (UrlMatcher.isSameUrl(requestUrl.toString(), account.getUrl())) {
                        eqReference.add(account);
                    }
                }

                if (!eqReference.isEmpty()) {
                    // return the first equal url
                    return eqReference.get(0);
                } else {
                    // This pass mirrors the query pass but uses the reference after '#': a
                    // reference missing on both sides or an equal one returns at once.
                    for (Account account : eqFile) {
                        try {
                            URL thisUrl = new URL(account.getUrl());
                            if ((bestAccountWithNullRef == null)
                                && (null == thisUrl.getRef())
                                && (null != requestUrl.getRef())) {
                                bestAccountWithNullRef = account;
                            }

                            // allow two null references
                            if ((null == thisUrl.getRef()) && (null == requestUrl.getRef())) {
                                return account;
                            }

                            // find the first account with a matching ref
                            if (valuesMatch(thisUrl.getRef(), requestUrl.getRef(), ignoreCase)) {
                                return account;
                            }
                        } catch (MalformedURLException e) {
                            LOG.warn("Error parsing url: " + account.getUrl(), e);
                        }
                    }
                }

                // The first account without a reference, kept when the request has one, comes
                // before the source as the fallback.
                return bestAccountWithNullRef != null ? bestAccountWithNullRef : source;
            }
        }

        return source;
    }

    /**
     * Null-safe comparison: two nulls match and a single null never does. For example, ("Q=1",
     * "q=1", true) gives true, and the same pair gives false when case matters.
     */
    public static boolean valuesMatch(String a, String b, boolean ignoreCase) {
        if (a == null && b == null) return true;

        if (a == null || b == null) return false;

        if (ignoreCase) {
            return a.equalsIgnoreCase(b);
        }

        return a.equals(b);
    }

    /**
     * Sums the Wi-Fi session counts dated in the last days (every session when days is null):
     * protected, unprotected, protected boosted and unprotected boosted, in that order.
     */
    public static PhaseTimes sumWifiSessions(Repositories repositories, Integer days, Logger logger) {
        long protectedCount = 0, unprotectedCount = 0, protectedBoosted = 0, unprotectedBoosted = 0;
        WifiSessionDao sessions = (WifiSessionDao) repositories.getWifiSessions();
        try {
            sessions.openDatabase();
            try {
                // With days set, only the sessions from that many days back until the current time
                // are read; with null, every stored session is read.
                List<CounterState> rows = days == null ? sessions.queryAllSessions()
                        : sessions.querySessionsBetween(Utils.adjustedTimeMillis(null, null, null, -days, 0, 0, 0, 0),
                        System.currentTimeMillis());
                for (CounterState row : rows) {
                    protectedCount += row.protectedCount;
                    unprotectedCount += row.unprotectedCount;
                    // The pending counters feed the two boosted totals.
                    protectedBoosted += row.pendingProtected;
                    unprotectedBoosted += row.pendingUnprotected;
                }
            } finally {
                // checkDatabase sits in the finally block, so it runs after openDatabase has
                // succeeded even when the query throws.
                sessions.checkDatabase();
            }
        } catch (SQLException e) {
            // On SQLException the error is logged and not rethrown; if the query failed, the
            // result holds zeros.
            logger.warn("Summing the Wi-Fi sessions", e);
        }
        return new PhaseTimes(protectedCount, unprotectedCount, protectedBoosted, unprotectedBoosted);
    }

    /**
     * SELECT statement for the stores: null arguments leave their clause out.
     */
    public static String buildSelectQuery(String table, String[] columns, String where, String groupBy,
            String having, String orderBy, String limit) {
        // The first argument false leaves out DISTINCT, and the limit is passed through as text.
        return SQLiteQueryBuilder.buildQueryString(false, table, columns, where, groupBy, having, orderBy, limit);
    }

    /**
     * Sends an app command broadcast; one without a target package goes to this app only.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        // An intent that already names a package or a component keeps its target; only untargeted
        // intents are bound to this package.
        if (intent.getPackage() == null && intent.getComponent() == null) {
            intent.setPackage(context.getPackageName());
        }
        context.sendBroadcast(intent);
    }

    public static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // The activity, broadcast and service wrappers all pass the caller's flags through
        // immutable().
        return PendingIntent.getActivity(context, requestCode, intent, immutable(flags));
    }

    public static PendingIntent getBroadcastPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, immutable(flags));
    }

    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getService(context, requestCode, intent, immutable(flags));
    }

    /**
     * Android 12 and later need the mutability stated; these intents are never filled in later.
     */
    public static int immutable(int flags) {
        // An explicit FLAG_MUTABLE is left alone, and otherwise FLAG_IMMUTABLE is added. For
        // example, 0 becomes FLAG_IMMUTABLE, and FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT |
        // FLAG_IMMUTABLE.
        return (flags & PendingIntent.FLAG_MUTABLE) != 0 ? flags : flags | PendingIntent.FLAG_IMMUTABLE;
    }

    /** The phone's data direction as the connection monitor shows it. */
    public static String dataActivityName(int direction) {
        // Any value not listed, including DATA_ACTIVITY_NONE, is shown as "NONE".
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_IN: return "IN";
            case TelephonyManager.DATA_ACTIVITY_OUT: return "OUT";
            case TelephonyManager.DATA_ACTIVITY_INOUT: return "INOUT";
            case TelephonyManager.DATA_ACTIVITY_DORMANT: return "DORMANT";
            default: return "NONE";
        }
    }

    /** The cellular data state and the radio technology, e.g. "CONNECTED LTE". */
    public static String dataConnectionText(int state, int networkType) {
        String name;
        switch (state) {
            case TelephonyManager.DATA_CONNECTED: name = "CONNECTED"; break;
            case TelephonyManager.DATA_CONNECTING: name = "CONNECTING"; break;
            case TelephonyManager.DATA_SUSPENDED: name = "SUSPENDED"; break;
            case TelephonyManager.DATA_DISCONNECTED: name = "DISCONNECTED"; break;
            // An unlisted state and an unlisted network type each print as UNKNOWN, so both
            // unknown gives "UNKNOWN UNKNOWN".
            default: name = "UNKNOWN"; break;
        }
        return name + " " + networkTypeName(networkType);
    }

    public static String networkTypeName(int networkType) {
        // Unlisted codes, including NETWORK_TYPE_UNKNOWN, map to "UNKNOWN".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    /**
     * True unless another app's VPN is up: a VPN network while this app's own redirect is not
     * running.
     */
    public static boolean isNoOtherVpn(Context context, Logger logger, NetworkTrafficRedirectingState redirectState) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // While this app's redirect is STARTED, no network is inspected and the result is true; a
        // missing ConnectivityManager also yields true.
        if (redirectState == NetworkTrafficRedirectingState.STARTED || cm == null) {
            return true;
        }
        // The first network with a VPN transport returns false, and networks without capabilities
        // are passed over.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                logger.warn("another VPN is active");
                return false;
            }
        }
        return true;
    }

    /** True when the active network offers internet access. */
    public static boolean hasConnectivity(ConnectivityManager cm, Logger logger) {
        // A null manager, no active network or missing capabilities each give false; the outcome
        // is logged at debug level.
        Network network = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        boolean connected = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        logger.debug("connectivity: {} ({})", connected, network);
        return connected;
    }

    /**
     * The premium-features popup: the subscribe button (in the brand's colours) and the secondary
     * button report to the callbacks, as do cancelling and closing it.
     */
    public static Dialog showPremiumDialog(Activity activity, String title, String content, int iconRes, String buttonText,
                                           int buttonColor, int buttonTextColor, String secondaryText,
                                           DialogInterface.OnCancelListener onCancel, ActionCallbacks callbacks) {
        // Null content is shown as an empty message. Both buttons get null listeners here, because
        // their real listeners are set on the buttons after show().
        AlertDialog dialog = new AlertDialog.Builder(activity).setIcon(iconRes).setTitle(title)
                .setMessage(Html.fromHtml(content == null ? "" : content))
                .setPositiveButton(buttonText, null).setNegativeButton(secondaryText, null)
                .setOnCancelListener(onCancel).create();
        dialog.setOnDismissListener(new DismissListener(callbacks));
        // getButton only returns the buttons once the dialog is shown, so styling and listeners
        // come after show(). Setting a click listener on the button itself replaces the dialog's
        // built-in handling, so a click no longer dismisses the dialog by itself.
        dialog.show();
        Button subscribe = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        subscribe.setBackgroundColor(buttonColor);
        subscribe.setTextColor(buttonTextColor);
        subscribe.setOnClickListener(new ActionClickListener(callbacks));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new SecondaryClickListener(callbacks));
        return dialog;
    }

    /**
     * Whether the server has to authenticate the request: always when the app config forces it
     * during the fresh time, and for an online session whose account has not been seen yet when it
     * forces it online.
     */
    public static void evaluateServerAuth(Account account, AppConfig config, DomainUser user, String url,
            boolean forRead, boolean isUp, boolean[] needServerAuth, AccountRegistry seen) {
        // The seen-check runs before this account is added. With online forcing alone, only the
        // first evaluation of an account while isUp needs server auth: the first call gives true
        // and a second call gives false.
        boolean need = config.isForceServerAuthDuringFreshTime()
                || (isUp && config.isForceServerAuthOnline() && !seen.registry.contains(account));
        synchronized (seen.registry) {
            seen.registry.add(account);
        }
        // A null array means the caller only wants the account recorded.
        if (needServerAuth != null) {
            needServerAuth[0] = need;
        }
    }

    /**
     * A cached entry younger than the app's min-fresh time (seconds) is kept without a refresh,
     * unless the server must authenticate or the account's freshness window was cleared.
     */
    public static boolean isWithinMinFresh(ConnectionStateManager state, Account account, File headerFile,
            ResponseFreshness freshness, Preferences prefs, boolean needServerAuth) {
        // Forced server auth or a missing header file always means the entry is not fresh enough
        // to skip a refresh.
        if (needServerAuth || headerFile == null) {
            return false;
        }
        // An expiration of exactly 0 for the account's uid counts as a cleared window; a missing
        // entry does not block freshness.
        Long expiration = state.expirations.get(account.getUid());
        if (expiration != null && expiration == 0L) {
            return false;
        }
        // The min-fresh time comes from the account's app config in seconds. For example, 30 gives
        // 30000 ms, so a header file modified 10 s ago is fresh and one modified 40 s ago is not.
        long minFreshMillis = AccountHelper.resolveAppConfig(account).getMinFreshTime() * 1000L;
        return System.currentTimeMillis() - headerFile.lastModified() < minFreshMillis;
    }

    /**
     * Answers the request with the given response instead of the cache or the server: the
     * request's handle holds it, and the proxy reads it back like a cached one.
     */
    public static void sendCustomResponse(Account account, ProxyResponse proxyResponse, HttpResponse response,
            String url, Preferences prefs, int counter, CacheRequestRegistry registry) {
        // A null body is replaced by an empty array, so a missing Content-Length header becomes
        // "0".
        byte[] body = response.getBody() == null ? new byte[0] : response.getBody();
        // A Content-Length the response already carries is kept as it is.
        if (response.getHeaders().getValue(HttpHeaderType.CONTENT_LENGTH) == null) {
            response.getHeaders().setValue(HttpHeaderType.CONTENT_LENGTH, Integer.toString(body.length));
        }
        // The handle is registered under the proxy response's timestamp, with the body wrapped in
        // a ByteArrayBody named by the url.
        registry.register(proxyResponse.getTimestamp(), new CacheRequestRegistry.CacheRequestHandle(account, url,
                null, response, new ByteArrayBody(url, body), counter, proxyResponse.getTimestamp(), url, null));
        // Marking the response handled, unmodified and cacheable makes the proxy serve the
        // registered handle.
        proxyResponse.setHandled(true);
        proxyResponse.setModified(false);
        proxyResponse.setCacheable(true);
        proxyResponse.setMaxAge(body.length);
    }

    /** Answers the request with the canned status of the given kind and an empty body. */
    public static void sendCannedResponse(Account account, ProxyResponse proxyResponse, Configuration.CannedResponse canned,
            String url, app.cache.handler.ProxyContext context, Preferences prefs) {
        // CANNED_RESPONSE_NOTAUTHORIZED gives 401, and every other kind gives 404.
        int status = canned == Configuration.CannedResponse.CANNED_RESPONSE_NOTAUTHORIZED ? 401 : 404;
        try {
            // The canned kind's file name goes in as the second argument, with a zero
            // Content-Length header and an empty body.
            HttpResponse response = new HttpResponse(status, canned.getFileName(), "Content-Length: 0\r\n", new byte[0]);
            sendCustomResponse(account, proxyResponse, response, url, prefs, context.getContext().getCounter(),
                    context.getMetrics());
        } catch (java.text.ParseException e) {
            // A ParseException from building the response is rethrown unchecked as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
