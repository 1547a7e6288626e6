package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.RadioGroup;

import com.melvinor.welviza.preload.PreloadVpnService;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.utilities.MelvinorPreference;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The first-run wizard shows the configured steps in order; the Wi-Fi step switches Wi-Fi on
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

    /** A settings step is rebuilt after rotation, with its choices, from the fragment's arguments. */
    @Test
    public void settingsStepSurvivesRecreation() {
        SetupStepConfig bond = step("NO_ACTION", "Wi-Fi Boost");
        bond.setType("BOND_SETTING");
        Map<String, SetupStepConfig> steps = new LinkedHashMap<>();
        steps.put("bond", bond);
        config.setSteps(steps);

        ActivityController<VpnSetupWizardActivity> controller = Robolectric.buildActivity(VpnSetupWizardActivity.class).setup();
        int choices = ((RadioGroup) controller.get().preferences.getChildAt(0)).getChildCount();
        controller.recreate();
        assertEquals("Wi-Fi Boost", controller.get().title.getText().toString());
        assertEquals(choices, ((RadioGroup) controller.get().preferences.getChildAt(0)).getChildCount());
    }

    /**
     * The VPN prompt starts the VPN service and asks for the system's consent; the accepted answer
     * records it and sends the running service command 111 (enable).
     */
    @Test
    public void vpnPromptAsksAndAcceptedAnswerStartsTheVpn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(new Intent("test.VPN_CONSENT"));
        VpnPromptActivity prompt = Robolectric.buildActivity(VpnPromptActivity.class).setup().get();
        assertEquals(PreloadVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult asked = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals("test.VPN_CONSENT", asked.intent.getAction());

        shadowOf(prompt).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(prompt.moboSharedPrefs.getBoolean(MelvinorPreference.HASVPN));
        assertTrue(prompt.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(111, sent.get(sent.size() - 1).getIntExtra("command", 0));
    }
}
