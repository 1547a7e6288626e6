/*
 * Callback contract that receives a batch of strings, reports whether it is ready, and can be
 * reset.
 */
package datausage.store;

import java.util.List;

public interface SyncCallback {
    void onItems(List<String> input);
    boolean isReady();
    void reset();
}
