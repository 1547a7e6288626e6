/*
 * Callback that, while holding the shared lock, sets result[0] to true and wakes one thread
 * waiting on that lock. It does this whatever the value of success, which is only logged.
 */
package app.preload.smf;

import com.melvinor.welviza.preload.smf.AndroidSmfManager;

import app.preferences.Callback;

public class SmfDatTokenCallback implements Callback {

    public final Object lock;
    public final boolean[] result;


    public SmfDatTokenCallback(final AndroidSmfManager smfManager, final Object lock, final boolean[] result) {
        this.lock = lock;
        this.result = result;
    }

    @Override
    public void callback(final Object success) {
        synchronized (lock) {
            result[0] = true;
            lock.notify();
            AndroidSmfManager.logger.warn("smf: retrieve DatToken for isDatTokenEnabled isSuccessful: {}", success);
        }
    }
}
