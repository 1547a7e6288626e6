package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.utilities.MelvinorPreference;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J3: the first-run wizard shows the configured steps in order; the Wi-Fi step switches Wi-Fi on
 * and goes on when it is on; the optimisation step opts in; the last one opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardFlowTest {

    private final SetupWizardConfig config = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();

    @After
    public void noSteps() {
        config.setSteps(new LinkedHashMap<String, SetupStepConfig>());
    }

    private static SetupStepConfig step(String action, String title) {
        SetupStepConfig step = new SetupStepConfig();
        step.setAction(action);
        step.setTitle(title);
        step.setButtonText("Next");
        step.setImageName("");
        return step;
    }

    @Test
    public void stepsInOrderThenMainScreen() {
        Map<String, SetupStepConfig> steps = new LinkedHashMap<>();
        steps.put("welcome", step("NO_ACTION", "Welcome"));
        steps.put("wifi", step("PROMPT_WIFI", "Turn on Wi-Fi"));
        steps.put("optimize", step("OPTIMIZE_CELLULAR", "Save data"));
        config.setSteps(steps);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);

        VpnSetupWizardActivity activity = Robolectric.buildActivity(VpnSetupWizardActivity.class).setup().get();
        assertEquals("Welcome", activity.title.getText().toString());
        activity.button.performClick();
        assertEquals("Turn on Wi-Fi", activity.title.getText().toString());

        activity.button.performClick();
        assertTrue(wifi.isWifiEnabled());
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Save data", activity.title.getText().toString());

        activity.button.performClick();
        assertTrue(activity.moboSharedPrefs.getBoolean(MelvinorPreference.OPTIMIZE_OPTED_IN));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.clientContext.getHandlerClass().getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(VpnSetupWizardActivity.EXTRA_SETUPWIZARD_DONE, false));
        assertTrue(activity.isFinishing());
    }
}
