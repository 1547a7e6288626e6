package com.valsaro.pr.eventcollector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.popsigning.CryptoUtils;
import com.valsaro.pr.analyticssdk.sdk.event.page.PageViewStartModel;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pr.connectionsdk.sdk.ConnectionSdk;
import com.valsaro.pr.eventcollector.config.EventCollectorConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.Callable;

import standin.CarrierServerStandIn;

/**
 * Analytics events are queued by the event collector and held while there is no DAT (the app is
 * told the DAT is missing); once the DAT SDK has one, they reach the collector signed in with it
 * and leave the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCollectorTest {

    private Application context;
    private CarrierServerStandIn server;
    private DatSdkAgentImpl agent;

    @Before
    public void setUp() throws Exception {
        System.setProperty("asdk.ntp.enabled", "false");
        Robolectric.setupContentProvider(AsdkContextProvider.class); // as the platform starts it from the manifest
        context = RuntimeEnvironment.getApplication();
        server = new CarrierServerStandIn(CryptoUtils.INSTANCE.getDhPrime(), CryptoUtils.INSTANCE.getDhGenerator());
        agent = DatSdkAgentImpl.getInstance(context, "PROD", "client-1", "trans-1");
        agent.clearDat(context); // the DAT SDK's stores outlive a test's application
        ConnectionSdk.init(context, agent);
        EventCollector.init(context, new EventCollectorConfig("PROD"));
    }

    @After
    public void tearDown() {
        agent.clearDat(context);
        server.close();
    }

    @Test
    public void eventsWaitForDatThenReachCollector() throws Exception {
        TmoAnalytics.genericEvent(Collections.singletonMap("type", "SECURE_STORAGE_ERROR"));
        waitFor(() -> shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> EventCollector.ACTION_DAT_TOKEN_EXPIRED.equals(i.getAction())));
        assertTrue(server.analyticsEvents.isEmpty());

        agent.getLDatProvider().fetchDat(false).blockingFirst();
        new PageViewStartModel.Builder("Native", "home").componentId("HomeScreen").build();
        waitFor(() -> server.analyticsEvents.size() == 2
                && EventCollector.getDatabase().getEventDao().loadJSONEvents("%", 10).length == 0);

        for (JSONObject event : server.analyticsEvents) {
            JSONObject data = event.getJSONObject("event_data");
            if (event.getString("event_type").equals("analytics.generic")) {
                assertEquals("SECURE_STORAGE_ERROR", data.getString("type"));
            } else {
                assertEquals("analytics.page_view_start", event.getString("event_type"));
                assertEquals("home", data.getJSONObject("source_page_view_reference").getString("page_id"));
            }
        }
    }

    /** Each event of a burst is posted once, though a send pass starts per event while earlier uploads are still unanswered. */
    @Test
    public void burstOfEventsReachesCollectorOnce() throws Exception {
        agent.getLDatProvider().fetchDat(false).blockingFirst();
        for (String type : new String[]{"A", "B", "C"}) {
            TmoAnalytics.genericEvent(Collections.singletonMap("type", type));
        }
        waitFor(() -> server.analyticsEvents.size() >= 3
                && EventCollector.getDatabase().getEventDao().loadJSONEvents("%", 10).length == 0);
        Thread.sleep(1000); // for any later pass
        ShadowLooper.idleMainLooper();
        assertEquals(3, server.analyticsEvents.size());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
