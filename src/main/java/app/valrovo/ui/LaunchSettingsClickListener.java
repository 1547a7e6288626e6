/*
 * Click handler that starts whichever activity class the settings screen's activityRouter returns,
 * building the intent from the application context and launching it from the settings screen it
 * holds.
 */
package app.valrovo.ui;

import android.content.Intent;
import android.view.View;

import com.melvinor.welviza.preload.wifisecurity.PreloadValroVoSettingsImpl;

public class LaunchSettingsClickListener implements View.OnClickListener {

    public final PreloadValroVoSettingsImpl settings;

    public LaunchSettingsClickListener(PreloadValroVoSettingsImpl settings) {
        this.settings = settings;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.settings.startActivity(new Intent(this.settings.getApplicationContext(), this.settings.activityRouter.getActivityClass()));
    }
}
