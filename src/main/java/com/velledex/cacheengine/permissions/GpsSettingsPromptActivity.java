/*
 * Shows a dialog, at most once per activity instance, asking the user to turn on location.
 * onCreate injects dependencies and closes the activity when the global config turns this prompt
 * off. onResume builds the dialog, with its message taken from the config. The positive button
 * opens the system location settings. The negative button logs a warning and asks for
 * ACCESS_FINE_LOCATION through CacheUtilities instead. Both buttons finish the activity.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;

import org.slf4j.Logger;

public class GpsSettingsPromptActivity extends Activity {
    public static final Logger logger =
        MoboLogger.INSTANCE.getLogger(GpsSettingsPromptActivity.class.getSimpleName());
    /**
     * Guards onResume so that returning from the settings screen, or any later resume, does not
     * build and show a second dialog; it lives only as long as this activity instance.
     */
    public boolean promptShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before the config check so the activity is fully set up even when it
        // closes straight away.
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).inject(this);
        if (!MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
            this.finish(); // not to show anything if this device is not configured to prompt for this perm
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (promptShown)
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // The dialog text is the enable-GPS prompt string from the global config, not a resource
        // string.
        alert.setMessage(MoboConfigInstance.get().getGlobal().getEnableGpsPrompt())
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own
                                // task; this activity then finishes, so only the settings screen
                                // stays in front.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                finish();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                logger.warn("GPS disabled, fallback to network location");
                                // Asks for fine location through a one-element anonymous
                                // ArrayList, passing null as the last argument, then closes the
                                // activity.
                                CacheUtilities.promptPermissions(getApplicationContext(),
                                                                 new ArrayList<String>() {{
                                                                     add(Manifest.permission.ACCESS_FINE_LOCATION);
                                                                 }},
                                                                 null);
                                finish();
                            }
                        }).show();
        // Set right after show(), so the flag is true from the first resume on, whichever button
        // is later pressed.
        promptShown = true;
    }
}
