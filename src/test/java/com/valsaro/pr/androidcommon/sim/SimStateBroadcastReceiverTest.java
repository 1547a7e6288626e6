package com.valsaro.pr.androidcommon.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import app.bus.BusEvent;
import app.bus.EventBus;
import io.reactivex.observers.BaseTestConsumer;
import io.reactivex.observers.TestObserver;
import registry.Registry;
import simstate.SimStateData;
import simstate.SimStateSnapshot;

/** A SIM change reaches the receiver; the SIM state it reads is posted on the app's bus. */
@RunWith(RobolectricTestRunner.class)
public class SimStateBroadcastReceiverTest {

    @Test
    public void simChangePostsSnapshotOnAppBus() throws Exception {
        Robolectric.setupContentProvider(AsdkContextProvider.class); // as the platform starts it from the manifest
        Application context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("T-Mobile");
        EventBus bus = new EventBus();
        Registry.registry.put(EventBus.class.getName(), bus);
        TestObserver<BusEvent> events = bus.getSubject().test();

        new SimStateBroadcastReceiver().onReceive(context, new Intent("android.intent.action.SIM_STATE_CHANGED"));

        events.awaitCount(1, BaseTestConsumer.TestWaitStrategy.SLEEP_10MS, TimeUnit.SECONDS.toMillis(10));
        SimStateSnapshot snapshot = ((SimStateData) events.values().get(0).getPayload()).getSimState();
        assertEquals("SIM_STATE_READY", snapshot.getSimStateString());
        assertTrue(snapshot.isSimReady());
        assertTrue(snapshot.isCarrierTMobile());
    }
}
