package app.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.utilities.MelvinorPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.network.LoopbackSetup;
import standin.ProblemReportStandIn;

/**
 * J21 from the support screen: the filled-in form, with the zip of debugging files, goes to the stand-in
 * problem-report server as multipart form data.
 */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportUploadTest {

    ProblemReportStandIn server;

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void supportScreenUploadsTheReportAndZip() throws Exception {
        server = new ProblemReportStandIn(0);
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
    }
}
