package app.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import agent.console.ManagementConsoleManager;
import app.network.LoopbackSetup;
import standin.ProblemReportStandIn;

/**
 * From the support screen: the filled-in form, with the zip of debugging files, goes to the stand-in
 * problem-report server as multipart form data; the zip holds the logs folder's files and the databases.
 */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportUploadTest {

    ProblemReportStandIn server;

    @After
    public void tearDown() throws Exception {
        server.close();
        MoboConfigInstance.reset();
    }

    @Test
    public void supportScreenUploadsTheReportAndZip() throws Exception {
        server = new ProblemReportStandIn(0);
        Application app = RuntimeEnvironment.getApplication();
        // the stats a partner YAML may ask for; without usage access the per-day stats are skipped
        // (Robolectric has no netstats service to count them)
        MoboConfigInstance.get().getGlobal().setPrDumpSysStats(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        LoopbackSetup.preferences().putString(MelvinorPreference.ADMIN_URL, "127.0.0.1:" + server.getPort());
        SendSupportRequestActivity screen = Robolectric.setupActivity(SendSupportRequestActivity.class);
        screen.nameInput.setText("Ann");
        screen.emailInput.setText("ann@example.com");
        screen.descriptionInput.setText("pages load slowly");
        screen.moreInfoInput.setText("since yesterday");
        screen.attachCheckBox.setChecked(true);
        screen.submitButton.performClick();
        for (int i = 0; i < 300 && server.uploads.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        ProblemReportStandIn.Upload upload = server.uploads.get(0);
        assertEquals("/pr", upload.path);
        assertEquals("pages load slowly", new String(upload.parts.get("desc"), "UTF-8"));
        assertEquals("ann@example.com", new String(upload.parts.get("email"), "UTF-8"));
        byte[] zip = upload.parts.get("errorzip");
        assertTrue(zip.length > 2 && zip[0] == 'P' && zip[1] == 'K');
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(new File(entry.getName()).getName());
            }
        }
        // the logs folder's stats and the app's SQLite database; the trace dump goes to the logs folder
        // as ManagementConsoleManager's path named it when that class loaded (in an earlier test, maybe)
        assertTrue(names.toString(), names.containsAll(Arrays.asList("summary-stats.csv", "datausage.db")));
        assertTrue(new File(ManagementConsoleManager.traceDumpPath).isFile());
    }

    /**
     * The preload support screen, with a partner YAML that hides the name field and gives it no
     * value: a touch on the form before any field has focus, then the filled-in fields go out.
     */
    @Test
    public void preloadScreenSendsWithAHiddenEmptyField() throws Exception {
        server = new ProblemReportStandIn(0);
        LoopbackSetup.partnerYaml("global:\n  problemReportConfig:\n    nameField:\n      show: false\n");
        MoboConfigInstance.reload();
        LoopbackSetup.preferences().putString(MelvinorPreference.ADMIN_URL, "127.0.0.1:" + server.getPort());
        com.melvinor.welviza.preload.SendSupportRequestActivity screen =
                Robolectric.setupActivity(com.melvinor.welviza.preload.SendSupportRequestActivity.class);
        screen.findViewById(R.id.SupportRequestLayout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        screen.emailInput.setText("ann@example.com");
        screen.descriptionInput.setText("pages load slowly");
        screen.moreInfoInput.setText("since yesterday");
        screen.submitButton.performClick();
        for (int i = 0; i < 300 && server.uploads.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertEquals(1, server.uploads.size());
        assertEquals("pages load slowly", new String(server.uploads.get(0).parts.get("desc"), "UTF-8"));
    }
}
