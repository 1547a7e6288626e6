/*
 * Runnable posted by ListResultHandler on the UI thread. It copies the received list into both the
 * entries and the entry values of the protection level preference.
 */
package f.e.m.n3.safeweb;

import java.util.List;

public class CharSequenceArrayUpdater implements Runnable {
    public final ListResultHandler host;
    public final List items;

    public CharSequenceArrayUpdater (ListResultHandler host, List items) {
        this.host = host;
        this.items = items;
    }

    @Override
    public void run() {
        // Each element must be a String, otherwise toArray(new String[0]) throws
        // ArrayStoreException; each call builds its own array.
        this.host.host.fragment.protectionLevelPref.setEntries((CharSequence[]) this.items.toArray(new String[0]));
        this.host.host.fragment.protectionLevelPref.setEntryValues((CharSequence[]) this.items.toArray(new String[0]));
    }
}
