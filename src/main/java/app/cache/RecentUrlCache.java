/*
 * Keeps recently fetched entries keyed by URL together with the follow-redirects flag, so one URL
 * fetched both ways takes two separate entries. Lookups hold the entriesById monitor, so code that
 * changes entries needs that same monitor to stay consistent with readers. hasEntry is getEntry
 * with the NotFoundException turned into false.
 */
package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class RecentUrlCache {

    public final Map<UrlKey, CachedEntry> entries = new HashMap<UrlKey, CachedEntry>();
    public final Map<Long, LinkedList<CachedEntry>> entriesById = new HashMap<Long, LinkedList<CachedEntry>>();

    public CachedEntry getEntry(String url, boolean followRedirects) throws NotFoundException {
        synchronized (entriesById) {
            // A freshly built UrlKey works as the lookup probe because UrlKey compares by value,
            // not identity.
            CachedEntry entry = entries.get(new UrlKey(url, followRedirects));
            if (entry == null) {
                throw new NotFoundException("URL not recently retrieved: " + url);
            }
            return entry;
        }
    }

    public boolean hasEntry(String url, boolean followRedirects) {
        try {

            getEntry(url, followRedirects);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    public static class CachedEntry {

        @Override
        public String toString() {
            return null;
        }

    }

    public static class UrlKey {

        public final String url;
        public final boolean followRedirects;

        public UrlKey(String url, boolean followRedirects) {
            this.url = url;
            this.followRedirects = followRedirects;
        }

        @Override
        public boolean equals(Object o) {
            if ((o instanceof UrlKey)) {
                UrlKey uk = (UrlKey) o;
                return url.equals(uk.url) && followRedirects == uk.followRedirects;
            }
            return false;
        }

        /**
         * Equal keys have equal url text and flag, hence equal toString text and equal hash; key
         * ("a/b", true) hashes the string "a/b:true".
         */
        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return url + ":" + (followRedirects ? "true" : "false");
        }

    }

}
