/*
 * Mutable counter record: an id, a name, an optional limit and several int tallies. Only total and
 * count have both accumulating and replacing methods; the other tallies are plain fields.
 */
package usage.stats;

public class CounterState {

    public long id = 0L;

    public String name;

    /**
     * Null until setLimit is called with a value.
     */
    public Long limit;

    public int total = 0, count = 0, hits = 0, misses = 0, errors = 0;

    // The wifi_session_count row (secured, unsecured, boosted counts and session state) that
    // WifiSessionDao reads and SsidCountRecorder updates.
    public int protectedCount, unprotectedCount, pendingProtected, pendingUnprotected, sessionState;


    public int getTotal() {
        return total;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    /**
     * Adds to the current total; int arithmetic wraps past Integer.MAX_VALUE.
     */
    public void addTotal(int total) {
        this.total += total;
    }

    public void addCount(int count) {
        this.count += count;
    }

    public void setLimit(Long limit) {
        this.limit = limit;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
