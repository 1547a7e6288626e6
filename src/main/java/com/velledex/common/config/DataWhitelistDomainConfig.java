/*
 * Holds whitelisted domains as described items whose names are regular expressions, and answers
 * whether a host matches one of them. setDomains and validate both recompile the names into
 * domainPatterns and drop any name that fails to compile. isWhitelistedDomain reads that list
 * under domainsLock. If the domains change by any other route, the pattern list keeps its old
 * contents until one of those two methods runs.
 */
package com.velledex.common.config;

import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;

import app.core.lang.builder.EqualsBuilder;
import app.core.lang.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataWhitelistDomainConfig extends DataWhitelistConfig {
    private DataWhitelistDescribedItem[] domains = new DataWhitelistDescribedItem[] {};
    private final Object domainsLock = new Object();
    /**
     * Compiled from the domain names in the same order. The list is shorter than domains when some
     * names fail to compile.
     */
    private final List<Pattern> domainPatterns = new ArrayList<Pattern>();

    /**
     * Compiles outside the lock, so the lock is held only for the quick clear-and-refill.
     */
    private void initializePatterns() {
        final List<Pattern> holder = new ArrayList<Pattern>();

        if (this.domains != null) {
            for (final DataWhitelistDescribedItem domain : this.domains) {
                try {
                    // Names are used as regexes exactly as written, so a literal dot must be
                    // escaped. An invalid name such as "[a" is dropped and never matches.
                    final Pattern pattern = Pattern.compile(domain.getName());
                    holder.add(pattern);
                } catch (final PatternSyntaxException pse) {
                    // ignore invalid patterns
                }
            }
        }

        synchronized (this.domainsLock) {
            this.domainPatterns.clear();
            this.domainPatterns.addAll(holder);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof DataWhitelistDomainConfig)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        final DataWhitelistDomainConfig rhs = (DataWhitelistDomainConfig) obj;
        final EqualsBuilder eb = new EqualsBuilder();
        final boolean superEquals = super.equals(obj);
        if (eb.isEquals) {
            eb.isEquals = superEquals;
        }
        eb.appendArrayEquals(this.domains, rhs.domains);

        return eb.isEquals;
    }

    /**
     * A null domains array gives an empty list.
     */
    public List<String> getDescriptions() {
        final List<String> domains = new ArrayList<String>();

        if (this.domains != null) {
            for (final DataWhitelistDescribedItem domain : this.domains) {
                domains.add(domain.getDescription());
            }
        }

        return domains;
    }

    public DataWhitelistDescribedItem[] getDomains() {
        return this.domains;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hcb = new HashCodeBuilder(17, 31);
        final int superHashCode = super.hashCode();
        hcb.total = hcb.total * hcb.multiplier + superHashCode;
        hcb.appendArray(this.domains);
        return hcb.total;
    }

    public boolean isWhitelistedDomain(String domain, final HttpRequest httpRequest) {
        Pattern pattern;

        // A null domain falls back to the request's Host header value. If that value carries a
        // port, such as host:8080, the pattern must also cover the port to match.
        if (domain == null && httpRequest != null && httpRequest.getHeaders() != null) {
            domain = httpRequest.getHeaders().getValue(HttpHeaders.HttpHeaderType.HOST);
        }

        if (domain != null) {
            // This iterates under domainsLock, so it cannot overlap a concurrent refill of the
            // list.
            synchronized (this.domainsLock) {
                for (final Iterator<Pattern> it = this.domainPatterns.iterator(); it.hasNext();) {
                    pattern = it.next();
                    final Matcher matcher = pattern.matcher(domain);

                    if (matcher.matches()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void setDomains(final DataWhitelistDescribedItem[] domains) {
        this.domains = domains;

        this.initializePatterns();
    }

    @Override
    public void validate() throws IllegalArgumentException {
        super.validate();

        if (this.domains != null) {
            for (final DataWhitelistDescribedItem domain : this.domains) {
                domain.validate();
            }
        }

        // Patterns are rebuilt only after every item passes validation, so a failing item leaves
        // the previous patterns in place.
        this.initializePatterns();
    }
}
