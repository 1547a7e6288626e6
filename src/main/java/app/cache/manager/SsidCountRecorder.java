/*
 * Keeps one row per SSID per day in a Wi-Fi session table, holding protected and unprotected
 * counts, pending counts and a small session state. addCount looks up the row for the SSID and
 * today's start-of-day time. It then updates that row, inserts a new one, or only logs an error
 * when more than one row matches. The store must be both a BaseDao and a WifiSessionDao, since it
 * is cast to each. checkDatabase runs in finally on every path, including the early return.
 */
package app.cache.manager;

import com.velledex.common.datausage.Utils;
import com.velledex.utilities.logging.MoboLogger;

import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.WifiSessionDao;
import app.client.Marker;
import usage.stats.CounterState;

import java.sql.SQLException;
import java.util.LinkedList;

import org.slf4j.Logger;

public class SsidCountRecorder {

	public static final Logger log = MoboLogger.INSTANCE.getLogger(SsidCountRecorder.class.getSimpleName());
	public final Marker store;

	public SsidCountRecorder(Marker hook) {
		this.store = hook;
	}

	public final void addCount(String ssid_, Boolean isProtected, boolean isBoosted, int size) {
		// A null SSID is stored and queried as the empty string.
		final String ssid = ssid_ == null ? "" : ssid_;
		// Used as both ends of the query range and as a new row's date, so all calls on the same
		// day share one row per SSID.
		final long now = Utils.startOfDayMillis(System.currentTimeMillis());

		log.debug("addCount: ssid={}, protected={}, boosted={}, count={}", ssid, isProtected == null ? "null" : isProtected, isBoosted, size);
		try {
			// Unknown protection is kept only for boosted calls. A non-boosted call with null is
			// logged and then counted as unprotected.
			if (isProtected == null && !isBoosted) {
				log.error("addCount isProtected is null and NOT boosted!!: ssid={}, protected={}, boosted={}, count={}", ssid,
				    isProtected == null ? "null" : isProtected, isBoosted, size);
				isProtected = false;
			}

			// After the check above, isUnknown can be true only for a boosted call.
			final boolean isUnknown = isProtected == null;

			((BaseDao) store).openDatabase();
			// The cast requires the DAO to return a LinkedList; another List type throws
			// ClassCastException, which the SQLException catch does not handle.
			LinkedList<CounterState> rows = (LinkedList<CounterState>) ((WifiSessionDao) store).querySessionsBySsid(ssid, now, now);
			// session states: 1 = created protected, 2 = created unprotected, 3 = protection unknown,
			// 0 = pending count already recorded
			int sessionState = 3;
			int protectedCount = 0;
			int unprotectedCount = 0;
			int pendingProtected = 0;
			int pendingUnprotected = 0;

			CounterState attrs = null;
			if (rows.size() == 1) {
				attrs = rows.get(0);
				// update an existing session
				log.debug("addCount UPDATE: ssid={}, protected={}, boosted={}, sessionState={}, count={}", ssid, isUnknown ? "null" : isProtected, isBoosted, attrs.sessionState, size);
				// Example update: a row in state 3 receiving a non-boosted protected count of 5
				// gains 5 in protectedCount and 1 in pendingProtected, and moves to state 0. Later
				// non-boosted calls then add only to the counts.
				if (!isBoosted) {
					// update counts
					if (isProtected) {
						attrs.protectedCount += size;
						if (attrs.sessionState == 3) {
							attrs.sessionState = 0;
							attrs.pendingProtected++;
						}
					} else {
						attrs.unprotectedCount += size;
						if (attrs.sessionState == 3) {
                            attrs.sessionState = 0;
                            attrs.pendingUnprotected++;
                        }
					}
				} else {
					// Boosted calls add the size to a pending count only in states 1 or 2, then
					// move the row to 0. States 0 and 3 return before any write. A value outside 0
					// to 3 matches no case, and the row is written back unchanged.
					switch (attrs.sessionState) {
						case 0:
						case 3:
							// nothing to record in these states
							return;
						case 1:
							attrs.pendingProtected += size;
							attrs.sessionState = 0;
							break;
						case 2:
							attrs.pendingUnprotected += size;
							attrs.sessionState = 0;
							break;
					}
				}
				log.warn("addCount UPDATE: ssid={}, protected={}, boosted={}, sessionState={}, count={}", ssid, isUnknown ? "null" : isProtected, isBoosted, attrs.sessionState, size);
				((WifiSessionDao) store).updateSessionCounts(attrs.name, attrs.protectedCount, attrs.unprotectedCount, attrs.pendingProtected, attrs.pendingUnprotected, attrs.sessionState, attrs.limit, 0L);
			} else if (rows.size() <= 0) {
				// add a new session
				if (isUnknown) {
					// protection state is unknown: record an empty session
                    sessionState = 3;
                } else {
					// handle the creation
					if (isProtected) {
						// Example create: a boosted protected count of 4 inserts protectedCount=4,
						// pendingProtected=4, state 1. The same call unboosted leaves
						// pendingProtected at 0.
						protectedCount += size;
						if (isBoosted) {
                            pendingProtected += size;
                        }
						sessionState = 1;
					} else {
						unprotectedCount += size;
                        if (isBoosted) {
                            pendingUnprotected += size;
                        }
						sessionState = 2;
					}
				}
				log.warn("addCount CREATE: ssid={}, protected={}, boosted={}, sessionState={}, count={}", ssid, isUnknown ? "null" : isProtected, isBoosted, sessionState, size);
				((WifiSessionDao) store).insertSession(ssid, protectedCount, unprotectedCount, pendingProtected, pendingUnprotected, sessionState, now);
			} else {
                // With several matching rows, nothing is written; the duplicates stay as they are.
                log.error("there should not be more than 1 row for this query");
            }
		} catch (SQLException sqle) {
			// SQL failures are logged and not rethrown, so callers cannot tell whether the count
			// was recorded.
			log.error("problem adding to the ssid count", sqle);
		} finally {
			((BaseDao) store).checkDatabase();
		}
	}
}
