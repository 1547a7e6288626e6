package app.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.SupportRequestDialog;
import com.velledex.utilities.MelvinorPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.di.SharedPreferencesStore;
import app.preferences.DefaultPreferenceService;
import app.preferences.OptimizationLevelGuard;
import app.preferences.PreferenceResolver;
import app.preferences.PreferenceService;
import standin.ProblemReportStandIn;

/**
 * A problem report with its zip goes to the stand-in problem-report server as multipart form data.
 */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportUploadTest {

    ProblemReportStandIn server;

    @After
    public void tearDown() throws Exception {
        server.close();
        MoboConfigInstance.config = null;
    }

    @Test
    public void reportAndZipAreUploaded() throws Exception {
        server = new ProblemReportStandIn(0);
        GlobalConfig global = new GlobalConfig();
        global.setProblemReportServerPostHandler("/problemReport");
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.config = config;
        Context context = RuntimeEnvironment.getApplication();
        PreferenceResolver defaults = new PreferenceResolver();
        PreferenceService preferences = new DefaultPreferenceService(
                new SharedPreferencesStore(PreferenceManager.getDefaultSharedPreferences(context)), defaults, new OptimizationLevelGuard(defaults));
        preferences.putString(MelvinorPreference.ADMIN_URL, "127.0.0.1:" + server.getPort());
        preferences.putBoolean(MelvinorPreference.PROBLEM_REPORT_SSL, false);

        File zip = new File(context.getCacheDir(), "error.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("systeminfo.xml"));
            out.write("<systemInfo/>".getBytes("UTF-8"));
        }
        ProblemReportSender.ReportParams params = new ProblemReportSender.ReportParams();
        params.description = "pages load slowly";
        params.errorZip = zip;

        assertEquals(SupportRequestDialog.PostResult.SUCCESS,
                ProblemReportSender.postReport(params, "owner-5", "agent-17", preferences, null, null, true));
        ProblemReportStandIn.Upload upload = server.uploads.get(0);
        assertEquals("/problemReport/owner-5/agent-17", upload.path);
        assertEquals("pages load slowly", new String(upload.parts.get("desc"), "UTF-8"));
        byte[] uploadedZip = upload.parts.get("errorzip");
        assertTrue(uploadedZip.length == zip.length() && uploadedZip[0] == 'P' && uploadedZip[1] == 'K');
    }
}
