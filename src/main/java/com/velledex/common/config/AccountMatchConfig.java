package com.velledex.common.config;

import com.velledex.common.database.accounts.Account;
import com.velledex.utilities.exceptions.NotFoundException;

import app.http.headers.UrlMatcher;
import app.util.text.TextBuilders;

public class AccountMatchConfig extends RequestMatcherConfig {

    private static final long serialVersionUID = 580969513207867911L;
    private boolean hostPort = false;
    private boolean _hostMatch = false;
    /**
     * Returns the first matching config, checking that the account's site fits the requested url where the config asks for a
     * host/port or host match.
     *
     * @param configs the configs to search
     * @param account the account to check against the requested url
     * @param used passed on to the request matcher lookup
     * @param requestUrl the requested url
     * @param uri passed on to the request matcher lookup
     * @param host passed on to the request matcher lookup
     * @return the first matching config
     * @throws NotFoundException if there is no matching RequestMatcher or the account does not match the requested host
     */
    public static AccountMatchConfig getFirstMatch(final RequestMatcherConfig[] configs, final Account account, final boolean used,
                                                   final String requestUrl,
                                                   final String uri, final String host) throws NotFoundException {
        // The cast assumes every config in the array is an AccountMatchConfig; the lookup throws
        // NotFoundException when nothing matches.
        final AccountMatchConfig firstMatch = (AccountMatchConfig) RequestMatcherConfig.getFirstMatch(configs, used, requestUrl, uri, host);
        // Host/port checking compares the full host and port, while host matching passes true to
        // compare the host only; either failing rejects the match. Both checks use the account's
        // URL and its site alias patterns.
        if ((firstMatch.getHostPort() && !UrlMatcher.isAllowedUrlPair(account.getUrl(), account.getSiteAliasesPatterns(),
                                                                      requestUrl, false))
                || (firstMatch.isHostMatch() && !UrlMatcher.isAllowedUrlPair(account.getUrl(), account.getSiteAliasesPatterns(),
                                                                             requestUrl, true))) {
            // The message carries both the requested URL and the account URL so a mismatch can be
            // traced from the log.
            throw new NotFoundException(TextBuilders.concatThreeBuilder("Mismatch on the host/port: reqUrl=", requestUrl, " acctUrl=").append(
                    account.getUrl()).toString());
        } else {
            return firstMatch;
        }
    }

    public boolean getHostPort() {
        return this.hostPort;
    }

    public boolean isHostMatch() {
        return _hostMatch;
    }

    public void setHostMatch(final boolean hostMatch) {
        this._hostMatch = hostMatch;
    }

    public void setHostPort(final boolean hostPort) {
        this.hostPort = hostPort;
    }
}
