package dat.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.popsigning.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dat.session.response.DatResponse;
import standin.CarrierServerStandIn;

/**
 * The LDAT: the device registers its DH key with the DAT server, sends its attributes encrypted
 * with the shared key and gets a DAT, which is kept and handed out again without a new call; the
 * DAT flow's REM report reaches the collector, signed in with that DAT.
 */
@RunWith(RobolectricTestRunner.class)
public class DatTokenStoreTest {

    @Test
    public void datIsRegisteredFetchedCachedAndReported() throws Exception {
        System.setProperty("asdk.ntp.enabled", "false");
        Robolectric.setupContentProvider(AsdkContextProvider.class); // as the platform starts it from the manifest
        CarrierServerStandIn server = new CarrierServerStandIn(CryptoUtils.INSTANCE.getDhPrime(), CryptoUtils.INSTANCE.getDhGenerator());
        try {
            Context context = RuntimeEnvironment.getApplication();
            DatTokenStore store = new DatTokenStore(context, "PROD", "client-1", "trans-1");

            DatResponse first = store.fetchDat(false).blockingFirst();
            assertTrue(server.verify(first.datToken));
            assertEquals(1, server.issuedDats.size());

            DatResponse again = store.fetchDat(false).blockingFirst();
            assertEquals(first.datToken, again.datToken);
            assertEquals(1, server.issuedDats.size());

            for (int i = 0; i < 150 && server.remReports.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(100);
            }
            assertEquals("dat_token", server.remReports.get(0).getString("flow"));
            assertEquals("success", server.remReports.get(0).getString("status"));
        } finally {
            server.close();
        }
    }
}
