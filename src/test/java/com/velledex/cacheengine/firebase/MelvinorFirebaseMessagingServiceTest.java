package com.velledex.cacheengine.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.velledex.fcmtasks.FCMTaskKey;
import com.velledex.utilities.MelvinorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J20: an FCM data message with a task list runs its tasks; a new token goes to the service
 * manager as command 505. Waits for app.di.AppSubcomponent2, app.push.OverrideYamlHandler and the
 * VpnServiceCallbacks the graph hands out (it posts the user message).
 */
@RunWith(RobolectricTestRunner.class)
public class MelvinorFirebaseMessagingServiceTest {

    @Test
    public void displayNotificationTaskPostsTheUserMessage() {
        Application app = RuntimeEnvironment.getApplication();
        MelvinorFirebaseMessagingService service =
                Robolectric.buildService(MelvinorFirebaseMessagingService.class).create().get();
        String tasks = "[{\"" + FCMTaskKey.DISPLAY_NOTIFICATION.getKey()
                + "\":{\"title\":\"Hello\",\"description\":\"From the console\"}}]";
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData(FCMTaskKey.TASK_LIST.getKey(), tasks).build());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(562319));
    }

    @Test
    public void newTokenIsSentAsCommand505() {
        Application app = RuntimeEnvironment.getApplication();
        MelvinorFirebaseMessagingService service =
                Robolectric.buildService(MelvinorFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(505, sent.getIntExtra("command", -1));
        assertEquals("token-1", sent.getStringExtra(MelvinorPreference.FCM_TOKEN.getKey()));
    }
}
