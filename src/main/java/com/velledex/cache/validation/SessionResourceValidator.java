/*
 * Tracks when each account last accessed each request hash and turns that into a remaining session
 * lifetime in seconds. It also offers a static check for responses that carry no freshness
 * information. recordAccess stores the current time under an (account uid, hash) key, and
 * getRemainingLifetime reads that time back and adds the session length.
 */
package com.velledex.cache.validation;

import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpResponse;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SessionResourceValidator {

    // Last access time per (account uid, request hash); least recently used entries are evicted
    public final HashMap<AbstractMap.SimpleImmutableEntry<Integer, String>, Long> accessTimes =
        new LinkedHashMap<AbstractMap.SimpleImmutableEntry<Integer, String>, Long>(256, 0.75f, true) {
        private static final long serialVersionUID = -7723206203830221282L;
        private static final int MAX_ITEMS = 1024;

        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            // Checked after each insertion; adding the 1025th entry evicts the least recently used
            // one, keeping the size at 1024.
            return size() > MAX_ITEMS;
        }
    };


    // True when the response has no Expires, no Last-Modified and no max-age
    public static boolean isUncacheable(HttpResponse response) {
        final String cacheControlValue = response.getHeaders().getValue(HttpHeaders.HttpHeaderType.CACHE_CONTROL);
        final String expires = response.getHeaders().getValue(HttpHeaders.HttpHeaderType.EXPIRES);
        final String lastModified = response.getHeaders().getValue(HttpHeaders.HttpHeaderType.LAST_MODIFIED);
        return ((expires == null) && (lastModified == null) && (cacheControlValue == null || !cacheControlValue.matches("(?i).*max-age.*")));
    }

    public long getRemainingLifetime(Account account, String requestHash, int sessionLongevityInHours) {
        Long matchTime = null;

        synchronized (accessTimes) {
            matchTime = accessTimes.get(new AbstractMap.SimpleImmutableEntry<Integer, String>(account.getUid(), requestHash));
        }


        // Pairs never recorded, or already evicted, report no lifetime left.
        if (matchTime == null) {
            return 0;
        }
        else {
            Date date = new Date(matchTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.HOUR_OF_DAY, sessionLongevityInHours);

            // Example: an access 30 minutes ago with a 1-hour session gives about 1800000 ms,
            // returned as 1800 seconds; an expired session gives a negative diff, which becomes 0.
            long diff = calendar.getTime().getTime() - System.currentTimeMillis();
            if (diff >= 0) {
                return diff / 1000;
            }
            else {
                return 0;
            }
        }
    }

    public void recordAccess(Account account, String requestHash) {
        synchronized (accessTimes) {
            accessTimes.put(new AbstractMap.SimpleImmutableEntry<Integer, String>(account.getUid(), requestHash), System.currentTimeMillis());
        }
    }
}
