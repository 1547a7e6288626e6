package com.valsaro.datsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.valsaro.commonssdk.Result;
import com.valsaro.datsdk.networkauth.models.NetworkAuthRequestConfig;
import com.valsaro.datsdk.networkauth.models.NetworkAuthToken;
import com.valsaro.datsdk.utils.DATPrefs;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.popsigning.CryptoUtils;
import com.valsaro.popsigning.RsaKeyPairHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import app.rem.RemReporter;
import app.util.ChartRenderer;
import com.valsaro.remmodule.REMPrefs;
import f.g.b.request.AppConfig;
import dat.session.response.DatResponse;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;
import standin.CarrierServerStandIn;

/** The DAT SDK's public entry against the carrier's DAT server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DatSdkAgentImplTest {

    private Application context;
    private CarrierServerStandIn server;
    private DatSdkAgentImpl agent;

    @Before
    public void setUp() throws Exception {
        System.setProperty("asdk.ntp.enabled", "false");
        Robolectric.setupContentProvider(AsdkContextProvider.class); // as the platform starts it from the manifest
        context = RuntimeEnvironment.getApplication(); // WorkManager starts on the app's own configuration
        if (DatSdkAgentImpl.instance != null) DatSdkAgentImpl.instance.disconnect(); // one agent per process
        REMPrefs.getInstance().clear(); // so are the REM reports kept for a retry
        server = new CarrierServerStandIn(CryptoUtils.getDhPrime(), CryptoUtils.getDhGenerator());
        agent = DatSdkAgentImpl.getInstance(context, "PROD", "client-1", "trans-1");
        agent.clearDat(context); // the DAT SDK's stores outlive a test's application
    }

    @After
    public void tearDown() {
        agent.clearDat(context);
        REMPrefs.getInstance().clear();
        agent.disconnect();
        server.close();
    }

    private static JSONObject claims(String jwt) throws Exception {
        return new JSONObject(new String(Base64.decode(jwt.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    /**
     * The condition, checked after Android tells the process's default-network callback what the
     * network is, as it does on each registration (WorkManager registers one callback per process,
     * which Robolectric forgets after the test that registered it).
     */
    private static Callable<Boolean> onNetwork(Callable<Boolean> condition, int transport, int... capabilities) {
        return () -> {
            NetworkCapabilities.Builder network = new NetworkCapabilities.Builder().addTransportType(transport);
            for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) network.addCapability(capability);
            for (int capability : capabilities) network.addCapability(capability);
            Field shared = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback").getField("INSTANCE");
            shared.setAccessible(true);
            ConnectivityManager.NetworkCallback callback = (ConnectivityManager.NetworkCallback) shared.get(null);
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(transport + 1), network.build());
            callback.onBlockedStatusChanged(ShadowNetwork.newInstance(transport + 1), false);
            return condition.call();
        };
    }

    /** The latest run of the unique work, or null before the first. */
    private WorkInfo lastRun(String name) throws Exception {
        List<WorkInfo> runs = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
        return runs.isEmpty() ? null : runs.get(runs.size() - 1);
    }

    /** The device is on LTE with a ready SIM, and the app may read the phone state. */
    private void onLte() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** A DAT four minutes before its exp: inside the five-minute margin. */
    private static String nearExpiry() {
        long now = System.currentTimeMillis() / 1000L;
        return "e30." + Base64.encodeToString(("{\"iss\":\"dat\",\"iat\":" + now + ",\"exp\":" + (now + 240) + "}").getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".c2ln";
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * The device registers its DH key, sends its encrypted attributes, gets a DAT bound to its PoP key, keeps it; the DAT flow's PoP-signed REM report is taken.
     * The device has a fingerprint reader and a PIN lock but no finger enrolled: the report says so.
     */
    @Test
    public void datIsFetchedBoundToDeviceKeyCachedAndReported() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        DatResponse first = agent.getDat().blockingFirst();
        assertTrue(server.verify(first.datToken));
        assertEquals(CryptoUtils.publicKeyToPem(RsaKeyPairHelper.INSTANCE.getDevicePublicKey()), claims(first.datToken).getString("cnf"));
        assertEquals(first.datToken, agent.getCurrentDat());

        assertEquals(first.datToken, agent.getDat().blockingFirst().datToken);
        assertEquals(1, server.issuedDats.size());

        waitFor(() -> !server.remReports.isEmpty());
        assertEquals("dat_token", server.remReports.get(0).getString("flow"));
        assertEquals("success", server.remReports.get(0).getString("status"));
        assertEquals("true", server.remReports.get(0).getString("isDeviceBioCapable"));
        assertEquals("false", server.remReports.get(0).getString("isDeviceBioEnrolled"));
    }

    /**
     * A DAT within five minutes of its expiry is replaced by a token call on the same registration;
     * when the server no longer knows the device, the device registers a new DH key and gets one;
     * a new device key drops the DAT bound to the old one.
     */
    @Test
    public void staleDatsAreReplaced() throws Exception {
        agent.getDat().blockingFirst();
        String registeredKey = server.registrations.keySet().iterator().next();
        String nearExpiry = nearExpiry();

        ChartRenderer.writeDatPref("com.valsaro.datsdk_dat_token", nearExpiry);
        String refreshed = agent.getDat().blockingFirst().datToken;
        assertTrue(server.verify(refreshed));
        assertEquals(2, server.issuedDats.size());
        assertEquals(1, server.registrations.size());

        server.registrations.clear();
        ChartRenderer.writeDatPref("com.valsaro.datsdk_dat_token", nearExpiry);
        assertTrue(server.verify(agent.getDat().blockingFirst().datToken));
        assertEquals(1, server.registrations.size());
        assertNotEquals(registeredKey, server.registrations.keySet().iterator().next());

        RsaKeyPairHelper.INSTANCE.generateAndStoreNewDeviceKeys();
        assertEquals("", agent.getCurrentDat());
        String rebound = agent.getDat().blockingFirst().datToken;
        assertEquals(CryptoUtils.publicKeyToPem(RsaKeyPairHelper.INSTANCE.getDevicePublicKey()), claims(rebound).getString("cnf"));
    }

    /** The enriched DAT goes over the carrier's data path, so it is refused off LTE; on LTE it names the gateway and is preferred. */
    @Test
    public void enrichedDatNeedsLte() throws Exception {
        assertEquals(ExceptionCode.NO_LTE_NETWORK.getErrorCode(), agent.getEnrichedDat().blockingFirst().asdkException.getCode());

        onLte();
        String enriched = agent.getEnrichedDat().blockingFirst().datToken;
        assertTrue(server.verify(enriched));
        assertEquals("127.0.0.1", claims(enriched).getJSONObject("network").getString("ggsnip"));
        assertEquals(2, ChartRenderer.datTypeOf(enriched));
        assertEquals(enriched, agent.getCurrentDat());
    }

    /** The collector refuses a report whose PoP is not signed with the key its DAT is bound to; the report is kept and later DAT reports wait behind it. */
    @Test
    public void reportWithForeignPopIsRefusedAndKept() throws Exception {
        String dat = agent.getDat().blockingFirst().datToken;
        waitFor(() -> !server.remReports.isEmpty());
        String report = server.remReports.get(0).toString();
        REMPrefs prefs = REMPrefs.getInstance();
        RsaKeyPairHelper.INSTANCE.generateAndStoreNewDeviceKeys();
        RemReporter.sendRemReport(context, report, dat, "dat_token");
        waitFor(() -> prefs.readBoolean("is_dat_rem_failed", false));
        assertEquals(report, prefs.readString("failed_dat_rem", null));

        RemReporter.sendRemReport(context, report, dat, "dat_token");
        assertEquals(report + "~" + report, prefs.readString("failed_dat_rem", null));
        assertEquals(1, server.remReports.size());
    }

    /**
     * With carrier privileges the USIM (with no line number on it) answers the entitlement server's
     * AKA challenge; the AKA token buys an AKA DAT naming the IMSI, kept for the next read, and a new
     * one the network authentication token, naming the device's network type (HSDPA is 3G).
     */
    @Test
    public void akaDatAndNetworkAuthTokenAreIssued() throws Exception {
        String imsi = "310260000000017";
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager manager = context.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager telephony = shadowOf(manager);
        telephony.setHasCarrierPrivileges(true);
        telephony.setSubscriberId(imsi);
        telephony.setImei("356938035643809");
        telephony.setSimOperatorName("Carrier");
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_HSDPA);
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        telephony.setTelephonyManagerForSubscriptionId(1, manager);
        byte[] challenge = new byte[34]; // RAND and AUTN, each after its length
        byte[] simAnswer = new byte[44]; // tag DB, then RES, CK and IK, each after its length
        for (int i = 0; i < 34; i++) challenge[i] = (byte) (i == 0 || i == 17 ? 16 : 7 * i);
        simAnswer[0] = (byte) 0xDB;
        simAnswer[1] = 8;
        simAnswer[10] = 16;
        simAnswer[27] = 16;
        byte[] res = {9, 8, 7, 6, 5, 4, 3, 2};
        System.arraycopy(res, 0, simAnswer, 2, 8);
        server.authVectors.put(imsi, new byte[][]{challenge, res});
        DATPrefs.getInstance().remove("com.valsaro.datsdk_server_pub_key"); // the device registers with this test's server
        telephony.setIccAuthentication(Base64.encodeToString(simAnswer, Base64.NO_WRAP));

        String akaDat = agent.getAkaDat().blockingFirst().datToken;
        assertTrue(server.verify(akaDat));
        assertEquals(imsi, claims(akaDat).getJSONObject("network").getString("imsi"));
        assertEquals(3, ChartRenderer.datTypeOf(akaDat));
        assertEquals(akaDat, agent.getAkaDat().blockingFirst().datToken);
        assertEquals(1, server.akaTokens.size());

        Result<?> result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> FlowKt.first(
                agent.getNetworkAuthenticationToken(new NetworkAuthRequestConfig("client-1", false, new HashMap<>(), null)), continuation));
        NetworkAuthToken token = (NetworkAuthToken) ((Result.Success<?>) result).getData();
        assertEquals(server.authorizationCodes.get(token.getAuthorizationCode()), token.getTransactionId());
        assertEquals("3G", server.authenticatedDevices.get(0).getString("il4NetType"));
    }

    /**
     * The enrichment worker the agent registers waits for Wi-Fi, then for the carrier's data path,
     * and fetches the enriched DAT there through WorkManager.
     */
    @Test
    public void enrichmentWorkerFetchesTheEnrichedDatOnTheCarriersNetwork() throws Exception {
        onLte();
        String enrichment = "Enrichment_Token_Worker";
        waitFor(onNetwork(() -> lastRun(enrichment) != null && lastRun(enrichment).getState() == WorkInfo.State.ENQUEUED,
                NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        waitFor(onNetwork(() -> lastRun(enrichment).getState().isFinished(), NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(WorkInfo.State.SUCCEEDED, lastRun(enrichment).getState());
        String enriched = lastRun(enrichment).getOutputData().getString("enrichment_dat_token");
        assertTrue(server.verify(enriched));
        assertEquals(2, ChartRenderer.datTypeOf(enriched));
    }

    /** The scheduled refresh finds the DAT near its expiry and renews it through the refresh worker once a network is up. */
    @Test
    public void refreshWorkerRenewsADatNearItsExpiry() throws Exception {
        agent.getDat().blockingFirst();
        ChartRenderer.writeDatPref("com.valsaro.datsdk_dat_token", nearExpiry());
        AppConfig.instance.refreshIntervalHours = 1; // no flex window: the first period runs at once
        agent.scheduleDatRefresh(1);
        String refresh = ChartRenderer.withDatType("OneTimeDatRequest", 1);
        waitFor(onNetwork(() -> lastRun(refresh) != null && lastRun(refresh).getState().isFinished(), NetworkCapabilities.TRANSPORT_CELLULAR));
        assertEquals(WorkInfo.State.SUCCEEDED, lastRun(refresh).getState());
        assertEquals(2, server.issuedDats.size());
        assertTrue(server.verify(agent.getCurrentDat()));
    }
}
