package com.melvinor.welviza.preload;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.MelvinorPreference;

import javax.inject.Inject;

import app.account.ServiceDescriptor;
import app.cache.di.PreloadComponent;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;

/**
 * Posts the EULA notification (opening {@link EULAActivity}) once the time stored in EULA_SHOWN_TIME
 * has come and while the EULA is not handled.
 */
public class EulaService extends IntentService {

    static final int EULA_NOTIFICATION_ID = 0x4555;

    @Inject
    public ServiceDescriptor clientContext;

    public EulaService() {
        super("EulaService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreloadComponent component = (PreloadComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        component.injectEulaService(this);
        PreferenceService preferences = component.getPreferenceService();
        if (PreloadServiceManager.isEulaHandled(preferences)
                || System.currentTimeMillis() < preferences.getLong(MelvinorPreference.EULA_SHOWN_TIME)) {
            return;
        }
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, EULAActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationOverlayManager.createDefaultChannel(this);
        builder.setSmallIcon(clientContext.getMinThreads());
        builder.setContentTitle(getString(R.string.preload_eula_title));
        builder.setContentText(getString(R.string.preload_eula_notification));
        builder.setContentIntent(open);
        builder.setAutoCancel(true);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(EULA_NOTIFICATION_ID, builder.build());
        PreloadServiceManager.logger.info("EULA notification posted");
    }
}
