/*
 * Drives a configured sequence of setup steps, tracking the position in stepIndex and recording
 * finished steps by key in the SETUP_WIZARD_STEPS_COMPLETED preference set. getCurrentStep skips
 * forward over steps that are already satisfied, testing each according to its action, and returns
 * the first step that still needs the user, or null past the end. performStep marks most steps
 * completed up front and then runs the action. It either advances and calls back directly or hands
 * off to abstract hooks that a subclass implements. Static helpers answer setup questions from
 * global config and preferences without needing an instance.
 */
package app.setup;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupStepConfig.SetupWizardStepAction;
import com.velledex.common.config.SetupStepConfig.StepPhase;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.preferences.Callback;
import app.preferences.PreferenceService;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public abstract class SetupWizard
{

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SetupWizard.class.getSimpleName());

    public final SetupWizardConfig config;

    /**
     * Read from config once; its size bounds stepIndex, while the steps themselves are fetched by
     * index through config.
     */
    public final Map<String, SetupStepConfig> steps;

    public PreferenceService prefs;

    /**
     * Zero-based position in config's step order; advanceStep increments it, and nothing here
     * decrements it.
     */
    public int stepIndex;

    public SetupWizard(final SetupWizardConfig config, PreferenceService prefs)
    {
        this.config = config;
        steps = config.getSteps();
        this.prefs = prefs;
        stepIndex = 0;
    }

    /**
     * Returns the first key, in the map's iteration order, whose step is in the PREREQ phase, or
     * null when none is.
     */
    public static String findPrereqStepKey()
    {
        final Map<String, SetupStepConfig> stepLock = MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps();
        for (final String key : stepLock.keySet())
        {
            if (stepLock.get(key).getPhase().equals(SetupStepConfig.StepPhase.PREREQ))
            {
                return key;
            }
        }
        return null;
    }

    public static boolean isUserProfileComplete(PreferenceService prefs)
    {
        final String usersEmail = prefs.getString(MelvinorPreference.USERS_EMAIL);
        // A missing or empty email counts as incomplete, and the full name also needs at least one
        // character.
        if ((usersEmail == null) || (usersEmail.length() <= 0))
        {
            return false;
        }

        final String usersFullName = prefs.getString(MelvinorPreference.USERS_FULL_NAME);
        return (usersFullName != null) && (usersFullName.length() > 0);
    }

    public static boolean isStepComplete(PreferenceService prefs, String key)
    {
        final Set<String> stepsCompleted = prefs.getStringSet(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED);
        // Matches the key exactly; a key absent from the set gives false.
        boolean result = !stepsCompleted.isEmpty() && stepsCompleted.contains(key);
        LOGGER.warn("isStep {} Complete: {}", key, result);
        return result;
    }

    /**
     * @return true if the prereq step has not been completed yet, and false if it
     *         has been completed or there is no prereq step.
     */
    public static boolean needsPrereqPhase(PreferenceService prefs)
    {
        String keyStr = findPrereqStepKey();

        if (keyStr != null)
        {
            boolean stepIsComplete = isStepComplete(prefs, keyStr);
            boolean result = !stepIsComplete;

            LOGGER.warn("setupwizard: needsSetupPrereqPhase: result={} key={} isStepComplete={}", result, keyStr,
                    stepIsComplete);

            return result;
        }
        else
        {
            LOGGER.warn("setupwizard: needsSetupPrereqPhase: false key=null");

            return false;
        }
    }

    public void advanceStep()
    {
        stepIndex++;
    }

    public SetupStepConfig getCurrentStep()
    {
        boolean advanceStep = false;
        // Example: with 3 steps, indexes 0 to 2 are valid and stepIndex 3 returns null.
        if (stepIndex > (steps.size() - 1))
        {
            // past the last step
            return null;
        }
        SetupStepConfig currentStep = config.getStep(stepIndex);
        final String key = config.getKey(stepIndex);
        // A step of this kind that is not complete is returned before its action check runs, so it
        // is not auto-completed here even when that check would pass.
        if (currentStep.isDisplayBeforeLicensedUI() && !isStepComplete(prefs, key))
        {
            // The step is set up to display before the normal main UI flow and has not been completed,
            // so it stays the current step
            return currentStep;
        }

        // cases are the positions of the actions in SetupWizardStepAction
        switch (currentStep.getStepAction().ordinal())
        {
            case 0:
                advanceStep = isStepComplete(prefs, key);
                break;

            // When the Wi-Fi and VPN checks pass, they also record the key, so later
            // isStepComplete calls agree.
            case 2:
                advanceStep = isWifiStepComplete();
                if (advanceStep)
                {
                    LOGGER.warn("setupwizard: isStepComplete adding to steps completed, key={} isWifiStepComplete=true", key);
                    prefs.addToStringSet(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED, key);
                }
                break;
            case 1:
                advanceStep = isVpnEnabled();
                if (advanceStep)
                {
                    LOGGER.warn("setupwizard: isStepComplete adding to steps completed, key={} isVpnEnabled=true", key);
                    prefs.addToStringSet(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED, key);
                }
                break;
            // The subscription and profile checks advance without recording the key, so a new
            // wizard starting at index 0 evaluates them again.
            case 3:
                advanceStep = isSubscriptionChecked();
                break;
            case 4:
                advanceStep = isUserProfileComplete(prefs);
                break;
            case 5:
                advanceStep = isStepComplete(prefs, key);
                break;
        }
        // Recursion skips consecutive satisfied steps, one per call, and stops at the first
        // unsatisfied step or at null past the end.
        if (advanceStep)
        {
            advanceStep();
            currentStep = getCurrentStep();
        }
        return currentStep;
    }

    public boolean isCompleted()
    {
        return config.isWizardCompleted(prefs);
    }

    public void performStep(SetupStepConfig setupStep, Callback<Boolean> resultCallback)
    {
        SetupWizardStepAction action = setupStep.getStepAction();
        // Steps other than PROMPT_VPN and CHECK_CARRIER are marked complete before their action
        // runs, whatever the action later reports. The key comes from stepIndex, not setupStep, so
        // the caller passes the step getCurrentStep returned.
        if (!SetupWizardStepAction.PROMPT_VPN.equals(action) && !SetupWizardStepAction.CHECK_CARRIER.equals(action))
        {
            final String key = config.getKey(stepIndex);
            LOGGER.warn("setupwizard: performStep adding to steps completed, key={} action={}", key, action);
            prefs.addToStringSet(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED, key);
        }

        // cases are the positions of the actions in SetupWizardStepAction
        switch (setupStep.getStepAction().ordinal())
        {
            case 0:
                if (setupStep.getPhase().equals(StepPhase.PREREQ))
                {
                    // Looks one step ahead. If a next step exists and is not PREREQ, the prereq
                    // phase ends with false and no advance; otherwise, including when there is no
                    // next step, it advances and reports true.
                    SetupStepConfig nextStep = config.getStep(stepIndex + 1);
                    if ((nextStep != null) && (nextStep.getPhase() != StepPhase.PREREQ))
                    {
                        LOGGER.warn("Completing PREREQ: callback with false");
                        resultCallback.callback(false);
                    }
                    else
                    {
                        LOGGER.warn("additional PREREQ: callback with true");
                        advanceStep();
                        resultCallback.callback(true);
                    }
                }
                else
                {
                    advanceStep();
                    resultCallback.callback(true);
                }
                break;

            // The Wi-Fi, carrier and profile branches pass the callback to subclass hooks, which
            // decide when and with what it is called.
            case 2:
                this.checkWifiStep(resultCallback);
                break;
            case 1:
                // VPN already on completes the step and reports true immediately; otherwise the
                // subclass prompt owns the callback.
                if (this.isVpnEnabled())
                {
                    String key = config.getKey(stepIndex);
                    LOGGER.warn("setupwizard: performStep adding to steps completed, key={} isVpnEnabled=true", key);
                    prefs.addToStringSet(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED, key);
                    resultCallback.callback(true);
                }
                else
                {
                    promptVpnStep(resultCallback);
                }
                break;
            case 3:
                this.checkCarrierStep(resultCallback);
                break;
            case 4:
                this.performProfileStep(resultCallback);
                break;
        }
    }

    /**
     * The boolean hooks are polled by getCurrentStep, and the callback hooks receive the callback
     * from performStep.
     */
    public abstract boolean isVpnEnabled();

    public abstract void performProfileStep(final Callback<Boolean> callback);

    public abstract boolean isWifiStepComplete();

    public abstract boolean isSubscriptionChecked();

    public abstract void checkCarrierStep(Callback<Boolean> callback);

    public abstract void checkWifiStep(Callback<Boolean> callback);

    public abstract void promptVpnStep(final Callback<Boolean> callback);

}
