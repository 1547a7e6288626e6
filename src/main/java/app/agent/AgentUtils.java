/*
 * Static helpers for the agent. They register an account after a duplicate check, then back up the
 * account store and cache the new account. They build HTTP requests stamped with the configured
 * user agent and client headers, and fetch URLs through those requests into a file or into memory.
 * downloadToFile and fetchResponse both build their request with createRequest and run it with a
 * timeout argument of 60000 and the FORCE_ORIGIN and REFRESH_SETTINGS flags. downloadToFile
 * reports failure by returning a status code, while fetchResponse throws. There are also a heap
 * and cache-disk report and a forced process exit.
 */
package app.agent;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.manager.ImplementationVersion;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequesterAPI;
import com.velledex.web.http.HttpResponse;

import agent.accounts.AccountManager;
import app.account.config.AccountHelper;
import app.http.client.CertificateValidator;
import app.http.client.HttpRequestSender;
import app.http.client.RequestExecutor;
import app.http.ext.DefaultHttpMessage;
import app.http.headers.UrlMatcher;
import app.util.text.TextBuilders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.ParseException;

import org.slf4j.Logger;

public final class AgentUtils {

    /**
     * The logger.
     */
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
            AgentUtils.class.getName());

    /**
     * Adds the account only if no other stored account matches both its URL and its user, unless
     * skipExistingCheck is true. After that it creates the object, backs up the accounts and
     * pushes the account to the cache store, in that order. If createObject throws, nothing is
     * backed up or cached.
     */
    public static void addAccount(AccountManager accountManager, Account account,
                                  boolean skipExistingCheck, CacheStore cacheStore)
            throws ObjectManagerException, AlreadyExistsException {

        // verify that the given account does not already exist
        if (!skipExistingCheck) {
            boolean alreadyExists = false;
            // The scan reads every stored account and skips the one that equals the new account
            // itself. Re-adding an equal account is therefore not reported as a duplicate by this
            // loop.
            for (Account a : accountManager.getAll()) {
                if (!a.equals(account)) {
                    final boolean ignoreCase;
                    // Case is ignored when either side's resolved config asks for it, so one
                    // case-insensitive account is enough to make the URL comparison loose.
                    ignoreCase = AccountHelper.resolveAppConfig(a).isUrlIgnoreCase()
                            || AccountHelper.resolveAppConfig(account).isUrlIgnoreCase();
                    // The existing account's site alias patterns take part in the match, so a new
                    // URL can collide with an alias and not only with the primary URL.
                    if (UrlMatcher.compareUrls(a.getUrl(), a.getSiteAliasesPatterns(),
                            account.getUrl(), ignoreCase, true, false)) {
                        final String user = account.getUser();
                        // The user match is judged with the existing account's config, not the new
                        // account's.
                        if (AccountHelper.matchesUser(AccountHelper.resolveAppConfig(a), a, user)) {
                            // The first match is enough; break stops scanning the remaining
                            // accounts.
                            alreadyExists = true;
                            break;
                        }
                    }

                }
            }
            if (alreadyExists) {
                // if not throw something to indicate it's already there
                throw new AlreadyExistsException("Acct: " + account + " not added, already exists");
            }
        }
        // the account is unique. Add it
        accountManager.createObject(account);
        // back up the accounts
        accountManager.backupAccounts();
        // save to cache
        saveAccount(account, cacheStore);
    }

    /**
     * Wraps a DefaultHttpMessage and adds three headers: the configured user agent, the current
     * implementation version, and the no-alias header set to "yes". Parse and URL errors from the
     * message constructor propagate to the caller.
     */
    public static RequestExecutor createRequest(final String method, final String url,
                                                final String requestHttpVersion,
                                                final byte[] postData)
            throws MalformedURLException, ParseException {
        HttpRequestSender request = new DefaultHttpMessage(method, url, requestHttpVersion, postData);
        // inserts the configured user agent
        request.request.getHeaders().addHeader(
                MoboConfigInstance.get().getGlobal().getUserAgent());
        request.request.getHeaders().setValue(HttpHeaders.HttpHeaderType.MOBO_CLIENT_VERSION,
                ImplementationVersion.getCurrentVersion().toString());
        request.request.getHeaders().setValue(HttpHeaders.HttpHeaderType.MOBO_CLIENT_NO_ALIAS,
                "yes");
        return request;
    }

    /**
     * Builds the same stamped request as createRequest, then installs the form handler and
     * certificate validator.
     */
    public static RequestExecutor createRequestWithHandler(final String method,
                                                           final String url,
                                                           final String requestHttpVersion,
                                                           final byte[] postData,
                                                           final HttpRequesterAPI formHandler,
                                                           final CertificateValidator validator)
            throws MalformedURLException, ParseException {
        HttpRequestSender request = new DefaultHttpMessage(method, url, null, postData);
        // inserts the configured user agent
        request.request.getHeaders().addHeader(
                MoboConfigInstance.get().getGlobal().getUserAgent());
        request.request.getHeaders().setValue(HttpHeaders.HttpHeaderType.MOBO_CLIENT_VERSION,
                ImplementationVersion.getCurrentVersion().toString());
        request.request.getHeaders().setValue(HttpHeaders.HttpHeaderType.MOBO_CLIENT_NO_ALIAS,
                "yes");
        // defaultRequester is a static field, so this handler stays in effect for everything that
        // later reads it, not just for this request.
        HttpRequestSender.defaultRequester = formHandler;
        request.validator = validator;
        return request;
    }

    /**
     * Returns an HTTP status code as its result. It returns 200 only when the body was written,
     * and the server's own code for a non-200 reply. Any local failure (bad URL, parse error,
     * request exception or write error) is reported as 404.
     */
    public static int downloadToFile(String url, String fileToCreate) {
        RequestExecutor request;
        try {
            request = createRequest("GET", url, null, null);
        } catch (ParseException e) {
            LOGGER.error("ParseException reading " + url, e);
            return HttpURLConnection.HTTP_NOT_FOUND;
        } catch (MalformedURLException e) {
            LOGGER.error("Malformed URL " + url, e);
            return HttpURLConnection.HTTP_NOT_FOUND;
        }
        HttpResponse response;
        try {
            response = ((HttpRequestSender) request).execute(60000L, new HttpRequesterAPI.Flag[]{
                    HttpRequesterAPI.Flag.FORCE_ORIGIN, HttpRequesterAPI.Flag.REFRESH_SETTINGS});
        } catch (Exception e) {
            LOGGER.error("Exception requesting " + url, e);
            return HttpURLConnection.HTTP_NOT_FOUND;
        }
        // Only a 200 response creates the file. Other codes leave fileToCreate untouched.
        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
            FileOutputStream out;
            try {
                // write results out file
                byte[] body = response.getBody();
                out = new FileOutputStream(fileToCreate);
                try {
                    out.write(body);
                    out.flush();
                } catch (Throwable t) {
                    out.close();
                    throw t;
                }
            } catch (Exception e) {
                LOGGER.error(TextBuilders.concatFourStrings("Exception writing response from ", url, " to", fileToCreate), e);
                return HttpURLConnection.HTTP_NOT_FOUND;
            }
            try {
                // Reached only after a successful write and flush, so a close error is logged but
                // the result stays 200.
                out.close();
            } catch (Exception e) {
                // the body was already written; a failed close is only logged
                LOGGER.error(TextBuilders.concatFourStrings("Exception writing response from ", url, " to", fileToCreate), e);
            }
            return HttpURLConnection.HTTP_OK;
        } else {
            // not OK, report it
            LOGGER.warn(response.getStatusLine() + " returned for " + url);
            // The server's code is passed through as is, e.g. a 503 reply returns 503.
            return response.getStatusLine().getStatusCode();
        }
    }

    /**
     * Make a request to the specified URL and return the response.
     *
     * @param url the URL
     * @return the response
     * @throws IOException on error or non-200 response code
     */
    public static HttpResponse fetchResponse(String url) throws IOException {
        // Same request as downloadToFile, but the whole response is returned in memory and
        // failures are thrown instead of turned into codes.
        RequestExecutor request = null;
        try {
            request = createRequest("GET", url.toString(), null, null);
        } catch (ParseException e) {
            // Only ParseException needs wrapping. MalformedURLException is already an IOException
            // and propagates unchanged.
            throw new IOException(e);
        }
        HttpResponse response;
        try {
            response = ((HttpRequestSender) request).execute(60000L, new HttpRequesterAPI.Flag[]{
                    HttpRequesterAPI.Flag.FORCE_ORIGIN, HttpRequesterAPI.Flag.REFRESH_SETTINGS});
        } catch (IOException e) {
            // IOExceptions are rethrown as they are, so callers can still catch specific subtypes.
            // Other exceptions are wrapped.
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        HttpResponse.HttpStatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
            return response;
        } else if (statusLine.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            // A 404 becomes FileNotFoundException so callers can tell "missing" apart from other
            // failures, which throw a plain IOException carrying the reason phrase.
            throw new FileNotFoundException(statusLine.getReasonPhrase());
        } else {
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    /**
     * Make a request to the specified URL and return the response body.
     *
     * @param url the URL
     * @return the response body as a string
     * @throws IOException on error or non-200 response code
     */
    public static String fetchBodyString(final String url) throws IOException {
        // Throws the same exceptions as fetchResponse. The body is decoded only after a 200.
        return fetchResponse(url).getBodyString();
    }

    /**
     * Forces a restart by exiting the JVM.
     *
     * @param rval the return value to use.
     */
    public static void forceRestart(final int rval) {
        LOGGER.error("Forcing restart: rval=" + rval);
        // The JVM terminates here, with rval as the process exit status. The error is logged first
        // because nothing after this call runs.
        System.exit(rval);
    }

    /**
     * All figures are in bytes. Used memory is total heap minus free heap, e.g. a total of
     * 512000000 and free of 200000000 gives 312000000. Disk space is that of the partition holding
     * the cache directory; File.getFreeSpace gives 0 if that path names no partition.
     */
    public static String memoryReport() {
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = TextBuilders.newStringBuilder("VM max heap size: ");
        sb.append(rt.maxMemory());
        sb.append("\nVM current heap size: ");
        sb.append(rt.totalMemory());
        sb.append("\nFree memory: ");
        sb.append(rt.freeMemory());
        sb.append("\nUsed VM memory: ");
        sb.append(rt.totalMemory() - rt.freeMemory());

        sb.append("\nFree disk space: ");
        File cacheDir = new File(MoboPaths.CACHE_DIR.getValue());
        sb.append(cacheDir.getFreeSpace());
        return sb.toString();
    }

    public static void saveAccount(Account account, CacheStore store) {
        // The cache store takes an array, so the single account is wrapped in a one-element array.
        final Account[] accounts = new Account[]{account};
        store.enableAccounts(accounts, false);
    }

}
