package com.evdaro.ms.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.evdaro.ms.smf.exceptions.GenericErrorException;
import com.evdaro.ms.smf.subscriber.SubscriberManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The carrier's SMF framework app is not installed: the SDK finds no client, gets no token and so
 * no subscriber.
 */
@RunWith(RobolectricTestRunner.class)
public class SmfFrameworkAbsentTest {

    @Test
    public void noFrameworkClientMeansNoTokenAndNoSubscriber() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerImpl.setDelegate(null); // one WorkManager per test's Application
        WorkManager.initialize(context, new Configuration.Builder().build());

        assertEquals(FrameworkClient.CLIENT_MISSING, FrameworkClient.INSTANCE.isClientAvailable(context));
        assertNull(new OAuthServices(context).setClientId("client").setClientSecret("secret")
                .requestClientCredentialsToken(false));
        try {
            SubscriberManager.Companion.get(context).getSubscriberInfo("client", "secret");
            fail("subscriber info without a framework client");
        } catch (GenericErrorException e) {
            assertEquals("invalid_client", e.getErrorResponse().getErrors().get(0).getMessage());
        }
    }
}
