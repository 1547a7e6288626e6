/*
 * Extends MelvinorSettings so that changing the WiFi features flag also notifies the service
 * through ServiceManager.sendCommand, using the context kept from construction.
 */
package app.di;

import android.content.Context;

import com.velledex.cacheengine.manager.ServiceManager;

import app.agent.ResponseListener;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import app.preferences.PreferenceStore;
import app.preferences.Transformer;

public class ServiceToggleScreenPolicy extends MelvinorSettings {

    public final Context context;

    public ServiceToggleScreenPolicy(Context context, PreferenceService dataStore,
                                     ResponseListener networkMonitor, PreferenceStore prefsStore,
                                     PreferenceResolver screenPolicy) {
        super(dataStore, networkMonitor, prefsStore, screenPolicy);
        this.context = context;
    }

    @Override
    public void setWifiFeaturesEnabled(boolean enabled, Transformer<Boolean, Boolean> toLock) {
        // The superclass handles the change first. Then disabling sends 518 and enabling sends
        // 517, and the command is sent even when the value did not change.
        super.setWifiFeaturesEnabled(enabled, toLock);
        // tell the service about the new state
        if (!enabled) {
            ServiceManager.sendCommand(context, 518);
        } else {
            ServiceManager.sendCommand(context, 517);
        }

    }

}
