package app.client.cache.prompt;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.common.eventbus.Subscribe;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.utilities.MelvinorPreference;

import app.agent.ResponseListener;
import app.cache.manager.ClientControl;
import app.di.MelvinorSettings;
import app.lifecycle.ConnectivityUtils;
import app.preferences.Callback;
import app.preferences.ConfigEntry;
import app.preferences.PreferenceService;
import app.wifi.vpn.prompt.WifiBoostVpnHandler;

/**
 * The setup wizard that VpnSetupWizardActivity runs: the device checks of the step engine. A step
 * that waits on the user outside the wizard (Wi-Fi switched on, VPN permission, profile entered)
 * keeps its callback until eventUpdated finds the step satisfied.
 */
public class SetupWizard extends app.setup.SetupWizard
{
    public final Context context;

    /** The app's event bus; the activity registers eventListener on it while the wizard shows. */
    public final ResponseListener eventBus;

    public final ClientControl serviceManagerState;

    public final MelvinorSettings featureManager;

    /** Callback of the step waiting on the user, or null. */
    public Callback<Boolean> pendingCallback;

    /** Every preference change may satisfy the waiting step (HASVPN, USERS_EMAIL ...). */
    public final Object eventListener = new Object()
    {
        @Subscribe
        public void onEvent(ConfigEntry event)
        {
            eventUpdated();
        }
    };

    public SetupWizard(SetupWizardConfig config, Context context, PreferenceService prefs, ResponseListener eventBus,
            ClientControl serviceManagerState, MelvinorSettings featureManager)
    {
        super(config, prefs);
        this.context = context;
        this.eventBus = eventBus;
        this.serviceManagerState = serviceManagerState;
        this.featureManager = featureManager;
    }

    /**
     * Something the waiting step depends on changed: when the step is now satisfied it is recorded,
     * the wizard moves on and the waiting callback hears true.
     */
    public void eventUpdated()
    {
        final Callback<Boolean> callback = pendingCallback;
        if (callback == null || config.getStep(stepIndex) == null)
        {
            return;
        }
        final boolean done;
        switch (config.getStep(stepIndex).getStepAction())
        {
            case PROMPT_VPN:
                done = isVpnEnabled();
                break;
            case PROMPT_WIFI:
                done = isWifiStepComplete();
                break;
            case COLLECT_USER_INFO:
                done = isUserProfileComplete(prefs);
                break;
            default:
                done = false;
        }
        if (done)
        {
            LOGGER.warn("setupwizard: eventUpdated, step {} done", stepIndex);
            pendingCallback = null;
            prefs.addToStringSet(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED, config.getKey(stepIndex));
            advanceStep();
            callback.callback(true);
        }
    }

    /** Asks for the problem report that the home screen sends once, when the config wants one. */
    public void onWizardCompleted()
    {
        pendingCallback = null;
        if (config.getShouldUploadProblemReportOnWizardCompletion())
        {
            prefs.putBoolean(MelvinorPreference.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, true);
        }
    }

    public boolean isPrereqComplete()
    {
        return !needsPrereqPhase(prefs);
    }

    @Override
    public boolean isVpnEnabled()
    {
        return WifiBoostVpnHandler.isVpnPrepared(context, serviceManagerState);
    }

    @Override
    public void performProfileStep(final Callback<Boolean> callback)
    {
        if (isUserProfileComplete(prefs))
        {
            advanceStep();
            callback.callback(true);
        }
        else
        {
            pendingCallback = callback;
        }
    }

    /** Wi-Fi is on, or the user chose to go on without it. */
    @Override
    public boolean isWifiStepComplete()
    {
        return ConnectivityUtils.isWifiEnabled(context) || prefs.getBoolean(MelvinorPreference.SETUP_WIFI_STATE_IGNORED);
    }

    /** The cellular optimisation step: the user has opted in. */
    @Override
    public boolean isSubscriptionChecked()
    {
        return prefs.getBoolean(MelvinorPreference.OPTIMIZE_OPTED_IN);
    }

    /** The cellular optimisation step's button opts in and turns optimisation on. */
    @Override
    public void checkCarrierStep(Callback<Boolean> callback)
    {
        prefs.putBoolean(MelvinorPreference.OPTIMIZE_OPTED_IN, true);
        featureManager.setOptimizationEnabled(true);
        advanceStep();
        callback.callback(true);
    }

    /** Switches Wi-Fi on, or opens its settings where apps may not; the callback may be null. */
    @Override
    public void checkWifiStep(Callback<Boolean> callback)
    {
        if (ConnectivityUtils.isWifiEnabled(context))
        {
            advanceStep();
            if (callback != null)
            {
                callback.callback(true);
            }
            return;
        }
        pendingCallback = callback;
        if (!ConnectivityUtils.resetWifi(context, false))
        {
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void promptVpnStep(final Callback<Boolean> callback)
    {
        pendingCallback = callback;
        WifiBoostVpnHandler.promptVpnEnable(context, VpnPromptActivity.class, prefs, serviceManagerState.getRedirectState());
    }
}
