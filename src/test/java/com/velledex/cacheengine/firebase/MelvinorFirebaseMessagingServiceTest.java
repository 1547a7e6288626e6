package com.velledex.cacheengine.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.fcmtasks.FCMTaskKey;
import com.velledex.utilities.MelvinorPreference;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An FCM data message with a task list runs its tasks (an UPDATE_YAML task's partner YAML,
 * served on loopback, becomes the loaded config and stays); a new token goes to the service
 * manager as command 505. Waits for app.di.AppSubcomponent, app.push.OverrideYamlHandler and the
 * VpnServiceCallbacks the graph hands out (it posts the user message).
 */
@RunWith(RobolectricTestRunner.class)
public class MelvinorFirebaseMessagingServiceTest {

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void updateYamlTaskAppliesThePartnerYamlAndKeepsIt() throws Exception {
        RuntimeEnvironment.getApplication();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/partner.yml", exchange -> {
            byte[] body = "global:\n  brand: Partner\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MelvinorFirebaseMessagingService service =
                    Robolectric.buildService(MelvinorFirebaseMessagingService.class).create().get();
            String tasks = "[{\"" + FCMTaskKey.UPDATE_YML.getKey() + "\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/partner.yml\"}]";
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm")
                    .addData(FCMTaskKey.TASK_LIST.getKey(), tasks).build());
        } finally {
            server.stop(0);
        }
        assertEquals("Partner", MoboConfigInstance.get().getGlobal().getBrand());
        MoboConfigInstance.reset();
        assertEquals("Partner", MoboConfigInstance.get().getGlobal().getBrand());
    }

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
    public void displayNotificationTaskWithoutOrWithANullDescriptionPostsTheTitle() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        MelvinorFirebaseMessagingService service =
                Robolectric.buildService(MelvinorFirebaseMessagingService.class).create().get();
        for (String task : new String[] {"{\"title\":\"Hello\"}", "{\"title\":\"Hello\",\"description\":null}"}) {
            notifications.cancelAll();
            String tasks = "[{\"" + FCMTaskKey.DISPLAY_NOTIFICATION.getKey() + "\":" + task + "}]";
            service.onMessageReceived(new RemoteMessage.Builder("app@fcm")
                    .addData(FCMTaskKey.TASK_LIST.getKey(), tasks).build());
            assertNotNull(task, shadowOf(notifications).getNotification(562319));
        }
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
