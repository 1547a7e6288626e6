/*
 * Runnable for the end of a client reset. It shows a long toast, starts the controller's start
 * activity, and finishes the settings activity. Because it shows a Toast, it has to run on a
 * thread with a Looper, normally the UI thread.
 */
package app.wifisecurity.ui;

import android.content.Intent;
import android.widget.Toast;

import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;

public class ResetClientCompleteTask implements Runnable {
    public final ValroVoSettings.ResetClientHost owner;

    public ResetClientCompleteTask (final ValroVoSettings.ResetClientHost host) {
        this.owner = host;
    }

    @Override
    public void run() {
        Toast.makeText(this.owner.settings.getApplicationContext(), "Reset client complete", Toast.LENGTH_LONG).show();
        final Intent intent = new Intent(this.owner.settings.getApplicationContext(), this.owner.settings.appController.getStartActivityClass());
        this.owner.settings.startActivity(intent);
        // Finishing after startActivity leaves the start activity in place of the settings screen.
        this.owner.settings.finish();
    }
}
