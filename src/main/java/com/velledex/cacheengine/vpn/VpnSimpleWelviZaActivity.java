/*
 * Runs the VPN build's main screen and decides on each resume which flows the user meets: the
 * client-disabled dialog, the setup wizard, the activation email, permission prompts, the VPN
 * consent check and trial surveys. Registration is tracked through the AOID preference.
 * waitForRegistration shows a blocking progress dialog and records a RegistrationWaitType, and the
 * shared-preference listener finishes the pending email or survey once an AOID other than -1 is
 * written. VPN consent results come back through onActivityResult, which sends the VPN start
 * command and notifies the presenter. Survey pages run in a SurveyFragment added over the main
 * view and removed again in onSurveyExit.
 */
package com.velledex.cacheengine.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.permissions.PermissionsHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.MelvinorPreference;

import app.R;
import app.lifecycle.ConnectivityUtils;
import app.lifecycle.ServiceStarter;
import app.util.ChartRenderer;
import app.preferences.PreferenceService;
import app.daltavel.SurveyFragment;
import app.wifi.vpn.prompt.ActivationEmailHelper;
import app.wifi.vpn.prompt.VpnPromptHelper;
import app.cache.resources.SetupWizardStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VpnSimpleWelviZaActivity extends SimpleWelviZaActivity implements SurveyFragment.SurveyListener {

    /**
     * Whitelisted manufacturer names, copied out of the global config on first use by
     * OEMCompatability and reused for the rest of this instance.
     */
    private String[] oems = null;
    /**
     * Cleared when the user cancels the VPN consent screen and set again in onPause. Android
     * delivers onActivityResult after onPause and before onResume, so a cancel leaves this false
     * for the very next onResume. checkVpn is then not re-run straight after a refusal unless the
     * force_check_vpn extra is set.
     */
    private boolean showVpnDialog = true;
    private static final String SURVEY_FRAGMENT_TAG = "survey_fragment_tag";
    /**
     * The survey fragment currently added, or null; onKeyDown gives it the back key first and
     * onSurveyExit removes it.
     */
    private SurveyFragment surveyFragment = null;
    /**
     * Built once in onCreate so promptForDataUsagePermission can test isShowing and never stack a
     * second copy.
     */
    private Dialog usagePermissionPrompt;
    /**
     * Sentinel compared with the AOID preference: any stored AOID other than -1 counts as set,
     * which ends any wait for registration.
     */
    private long defaultAOID = -1L;
    /**
     * Pair of once-only flags that limit the location check in onResume to a single run per
     * activity instance.
     */
    private boolean shouldShowLocationPermission = true;
    private boolean promptedLocationPermission = false;

    /**
     * True while a survey fragment is up; it stops both showTrialSurveyIfNeeded and
     * startWebSurveyActivity from adding another.
     */
    public boolean showingSurvey = false;
    /**
     * Set once the feedback reminder dialog has been shown, so later resumes of this instance skip
     * the reminder check.
     */
    public boolean promptedFeedback = false;
    /**
     * Set by the feedback dialog's yes button; it makes showTrialSurveyIfNeeded pass true to
     * getSurveyPhase.
     */
    public boolean showSurveyFeedback = false;
    /**
     * Copied from the show_survey extra on each resume.
     */
    private boolean showSurveyFromNotification;
    /**
     * What to do when the AOID arrives; onSharedPreferenceChanged reads it and resets it.
     */
    private RegistrationWaitType pendingRegistrationReason = RegistrationWaitType.NOT_WAITING;
    private ProgressDialog progressDialog;
    /**
     * True from the waitForRegistration call that shows the progress dialog until the AOID
     * listener resets it; the registration timer only cancels the dialog and leaves this set.
     */
    private boolean waitingForRegistration;
    /**
     * Created lazily by whichever of onResume or the AOID listener first needs to send the
     * activation email.
     */
    private ActivationEmailHelper emailHelper;

    /**
     * Delay in milliseconds (10000 = 10 s) before the MMC_REGISTRATION progress dialog is
     * cancelled by its timer. It is public and non-final, so a value set before
     * waitForRegistration runs is the one scheduled.
     */
    public long registrationWaitTimeMs = 10000;

    // checking for OEM compatibility
    private void OEMCompatability(Context context) {
        // Fills the cache only once; an empty whitelist gives an empty array, not null, so later
        // calls skip the config lookup.
        if (this.oems == null) {
            Collection whitelist = MoboConfigInstance.get().getGlobal().getOemWhitelist().values();
            this.oems = (String[])whitelist.toArray(new String[0]);
        }

        String manufacturer = Build.MANUFACTURER;
        boolean compatible = false;
        String[] oems = this.oems;
        if (oems != null) {
            int count = oems.length;
            // With no whitelist entries or no manufacturer string, compatible stays false.
            if (count > 0 && manufacturer != null) {
                boolean found = false;

                // Case-insensitive match against Build.MANUFACTURER, so a device reporting "ABC"
                // matches an entry "abc". The loop does not stop at the first hit, but found only
                // ever turns true, so the result is the same.
                for(int i = 0; i < count; ++i) {
                    String oem = oems[i];
                    if (oem.equalsIgnoreCase(manufacturer)) {
                        found = true;
                    }
                }

                compatible = found;
            }
        }

        if (!compatible && !this.moboSharedPrefs.getBoolean(MelvinorPreference.WHITELIST_CHECKBOX)) {
            this.moboSharedPrefs.getBoolean(MelvinorPreference.WHITELIST_SHOWN);
        }

    }

    private void checkVpn() {

        // VpnPromptHelper.checkVpn decides from the service state and preferences. Only when it
        // returns true does this start the VPN and tell the presenter; otherwise nothing further
        // happens here.
        boolean prompted = VpnPromptHelper.checkVpn(this, this.serviceManagerState, this.moboSharedPrefs);
        if (prompted) {
            startVpn();
            presenter.onVpnStarted();
        }

    }

    private void clearActivationDialog(){
        // Called by the MMC_REGISTRATION timeout; it cancels the progress dialog but leaves
        // waitingForRegistration and pendingRegistrationReason as they were.
        LOGGER.warn("Timer: clear registration");
        progressDialog.cancel();
    }

    private void launchFeedbackDialog(ReminderConfig config) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Title and body come from the reminder's notification. Yes leads into onFeedbackNeeded
        // and the survey, no only cancels, and back also dismisses the dialog.
        builder.setTitle(config.getNotification().getTitle())
                .setMessage(config.getNotification().getBody())
                .setPositiveButton(getString(R.string.feedback_dialog_btn_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onFeedbackNeeded();
                    }
                })
                .setNegativeButton(getString(R.string.feedback_dialog_btn_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setCancelable(true);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void onFeedbackNeeded() {
        LOGGER.warn("Feedback: onFeedbackNeeded");
        // Forces the survey lookup: showTrialSurveyIfNeeded then passes true to getSurveyPhase
        // even when the resume did not come from a notification.
        showSurveyFeedback = true;
        showTrialSurveyIfNeeded();
    }


    // on MMC client disable
    private void onMMCClientDisable() {
        String mmcClientDisableMessage = MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage();

        // An empty message means no dialog: the features stay visible and only a log line is
        // written.
        if (!mmcClientDisableMessage.isEmpty()) {
            LOGGER.warn("WIZ: DISABLE: MMC_CLIENT_DISABLED message: {}", MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage());
            hideFeaturesUI();
            // The feature UI is hidden first. The dialog cannot be cancelled, so OK, which
            // finishes the activity, is the only way out.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            builder.setMessage(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage())
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            LOGGER.warn("DISABLE: No MMC client disable messsge found");
        }
    }

    private boolean shouldCloseActivity() {
        // Reads the enable_and_close extra from the current intent, which onNewIntent replaces;
        // when it is true, startVpn and a cancelled VPN consent both finish the activity.
        return this.getIntent().getBooleanExtra("enable_and_close", false);
    }

    private boolean shouldForceCheckVpn() {
        // force_check_vpn lets onResume run checkVpn even after a refused consent has cleared
        // showVpnDialog.
        return this.getIntent().getBooleanExtra("force_check_vpn", false);
    }

    //showing OEM incompatability dialog
    private void showIncompatabilityDialog(final PreferenceService prefs, Context ctx) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View dialogview = inflater.inflate(R.layout.incompatability_dialog, null);
        // The dialog is cancelable, so dismissing it with back skips the OK handler: no checkbox
        // value is saved and checkVpn is not called.
        builder.setTitle("Compatibility Warning").setCancelable(true).setView(dialogview);

        final AlertDialog dialog = builder.create();
        final CheckBox showAgainCheckBox = (CheckBox) dialogview.findViewById(R.id.show_again);
        dialogview.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored WHITELIST_CHECKBOX is the opposite of the box: ticked saves false,
                // unticked saves true. The dialog then closes and the VPN check carries on.
                if (showAgainCheckBox.isChecked()) {
                    prefs.putBoolean(MelvinorPreference.WHITELIST_CHECKBOX, false);
                } else {
                    prefs.putBoolean(MelvinorPreference.WHITELIST_CHECKBOX, true);
                }

                dialog.dismiss();
                VpnSimpleWelviZaActivity.this.checkVpn();
            }
        });
        // WHITELIST_SHOWN is recorded before the dialog appears, whatever the user then does.
        prefs.putBoolean(MelvinorPreference.WHITELIST_SHOWN, true);
        dialog.show();
    }

    private void showTrialSurveyIfNeeded() {

        // Does nothing without an enabled trial or while a survey is showing. getSurveyPhase is
        // forced when the resume came from the survey notification or the user accepted the
        // feedback dialog, and a null phase means nothing is shown.
        if (this.trialUtils.isTrialEnabled() && (!showingSurvey) ) {

            TrialPhaseConfig surveyTrialPhaseConfig = trialUtils.getSurveyPhase(showSurveyFromNotification || showSurveyFeedback);
            if (surveyTrialPhaseConfig != null) {
                startWebSurveyActivity(surveyTrialPhaseConfig);
                showingSurvey = true;
            }
        }

    }

    private void startVpn() {
        // Sends command 111 to ServiceManager, then closes this screen when the enable_and_close
        // extra is true.
        ServiceManager.sendCommand(this, 111);
        if (this.shouldCloseActivity()) {
            this.finish();
        }

    }

    private void startWebSurveyActivity(TrialPhaseConfig surveyTrialPhaseConfig) {
        // if another survey is running, drop the newest one
        if (!showingSurvey) {
            // The fragment is added into the main_welviZa_UI container with the phase name as its
            // only argument; onAttachFragment wires its listener back to this activity.
            View uiView = findViewById(R.id.main_welviZa_UI);
            Bundle bundle = new Bundle();
            bundle.putString("phase_name", surveyTrialPhaseConfig.getName());
            surveyFragment = new SurveyFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            surveyFragment.setArguments(bundle);

            transaction.add(uiView.getId(), surveyFragment, SURVEY_FRAGMENT_TAG);

            // commitAllowingStateLoss does not throw if the activity has already saved its state,
            // which can happen because this runs from onResume and from the preference listener.
            transaction.commitAllowingStateLoss();
            LOGGER.warn("survey: start fragment webview");
            showingSurvey = true;
        }

    }


    // waiting for MMC later activation (Registration)
    private boolean waitForRegistration(String message, RegistrationWaitType reason){
        // Already registered: this returns false without a dialog, so callers act at once
        // (onResume then sends the activation email immediately).
        if (moboSharedPrefs.getLong(MelvinorPreference.AOID) != defaultAOID){
            LOGGER.warn("survey: AOID has been set: {} ", moboSharedPrefs.getLong(MelvinorPreference.AOID) != defaultAOID);
            return false;
        }

        // Only the first call while waiting shows the dialog and stores the reason. Later calls
        // return true without replacing either until the AOID listener resets the state. For
        // example, a SURVEY wait started on one resume is not replaced by an MMC_REGISTRATION
        // request on the next.
        if (!waitingForRegistration){
            LOGGER.warn("launchRegistrationDialog");
            moboSharedPrefs.putBoolean(MelvinorPreference.MMC_WAITING_FOR_REGISTRATION,
                    true);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            // The user cannot cancel it: it closes only through the AOID listener or, for
            // MMC_REGISTRATION, the timer.
            progressDialog.setCancelable(false);
            progressDialog.show();
            waitingForRegistration = true;
            pendingRegistrationReason = reason;
            // Only MMC_REGISTRATION gets a timeout. After registrationWaitTimeMs (10 s by default)
            // the dialog is cancelled and the one-shot Timer is stopped, while an ACTIVATION_EMAIL
            // or SURVEY wait keeps its dialog until the AOID arrives.
            if (reason.equals(RegistrationWaitType.MMC_REGISTRATION)) {
                final Timer timer = new Timer();
                LOGGER.warn("Timer: start registration timer");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VpnSimpleWelviZaActivity.this.clearActivationDialog();
                        timer.cancel();
                    }
                }, registrationWaitTimeMs);
            }
        }

        // True both for a wait started now and for one already in progress.
        return waitingForRegistration;
    }

    // filter permission based on user consent
    public List<String> filterPromptablePermissions(List<String> permissions) {
        List<String> filteredPermissions = new ArrayList<>();

        for (String permission : permissions) {
            // A permission is dropped only when it has been prompted before and Android no longer
            // asks for a rationale, the don't-ask-again case named in the log. A never-prompted
            // permission, or one whose rationale should be shown, is kept, and input order is
            // preserved.
            if (!CacheUtilities.hasNeverPromptedPermission(permission, moboSharedPrefs) && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                LOGGER.warn("Excluding {} perm, user says don't ask again", permission);
            } else {
                filteredPermissions.add(permission);
            }
        }

        return filteredPermissions;
    }

    @Override
    public Class<?> getSimpleDataSaverClass() {
        return VpnSimpleDataSaverActivity.class;
    }

    @Override
    public Class<?> getSimpleSafeWebClass() {
        return VpnSimpleSafeWebActivity.class;
    }

    @Override
    public Class<?> getSimpleValroVoClass() {
        return VpnSimpleValroVoActivity.class;
    }

    @Override
    public Class<?> getSimpleWifiBoostClass() {
        return VpnSimpleWifiBoostActivity.class;
    }

    // handling permissions
    public void handlePermissions() {
        // pendingFlag stays true whenever one of the branches below prompts, and is cleared only
        // when there is nothing left to ask for.
        ui.pendingFlag = true;
        List<String> neededPermissions = CacheUtilities.getNeededPermissions(telephonyManager, gpsLocation, featureManager, prHelper);
        neededPermissions = filterPromptablePermissions(neededPermissions);
        // The branches are tried in priority order and the first whose condition holds ends the
        // chain: needed permissions, then prHelper's attachment names, then usage access, then
        // notifications. If promptPermissions returns false for a non-empty list, control falls
        // through to the next branch.
        if (!neededPermissions.isEmpty() && CacheUtilities.promptPermissions(this, neededPermissions, this.moboSharedPrefs)) {
            LOGGER.warn("Prompting for permissions {}", Arrays.toString(neededPermissions.toArray(new String[0])));
        } else if (!filterPromptablePermissions(prHelper.getAttachmentNames()).isEmpty()) {
            LOGGER.warn("Re-prompting for permission {}", Arrays.toString(filterPromptablePermissions(prHelper.getAttachmentNames()).toArray(new String[0])));
            CacheUtilities.promptPermissions(this, filterPromptablePermissions(prHelper.getAttachmentNames()), this.moboSharedPrefs, true);
        } else if (prHelper.isZipEnabled()) {
            LOGGER.warn("Prompting for datausage permission");
            // Usage access goes through the settings dialog built in onCreate rather than a
            // runtime permission request.
            promptForDataUsagePermission();
        } else if (PermissionsHelper.promptPostNotificationPermission(this, this.moboSharedPrefs)) {
            LOGGER.warn("Prompting for notification permission");
        } else {
            ui.pendingFlag = false;
        }

    }

    public Dialog makeUsagePermissionPromptDialog() {
        String dialogText = MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getBody();
        // String.replace substitutes every literal ${APP_NAME} without regex, so a body "Let
        // ${APP_NAME} read usage" gets the app's name in place of the placeholder.
        dialogText = dialogText.replace("${APP_NAME}", CacheUtilities.getApplicationName(this));
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancellable: OK, which opens the system usage-access settings, is the only button,
        // and promptForDataUsagePermission reuses this one dialog object.
        builder.setTitle(MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getTitle())
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton(SetupWizardStrings.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                });

        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 111 closes the screen whatever the result, and 113 is ignored; any other
        // code is treated as the VPN consent result.
        if (requestCode == 111) {
            this.finish();
        } else if (requestCode != 113) {
            // -1 is Activity.RESULT_OK: the consent is stored in HASVPN and the VPN is started. 0
            // is RESULT_CANCELED: showVpnDialog is cleared so the onResume that follows does not
            // prompt again. Any other result code does nothing.
            if (resultCode == -1) {
                LOGGER.warn("HASVPN to true");
                this.moboSharedPrefs.putBoolean(MelvinorPreference.HASVPN, true);
                this.startVpn();
                this.presenter.onVpnStarted();
            } else if (resultCode == 0) {
                this.showVpnDialog = false;
                if (this.shouldCloseActivity()) {
                    this.finish();
                }
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Each SurveyFragment that attaches gets this activity as its listener, so its exit
        // reaches onSurveyExit.
        if (fragment instanceof SurveyFragment) {
            SurveyFragment surveyFragment = (SurveyFragment) fragment;
            surveyFragment.clickListener = this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ALLOW_DISABLE is reset to false on every creation.
        this.moboSharedPrefs.putBoolean(MelvinorPreference.ALLOW_DISABLE, false);
        // Registers for changes to the default shared preferences, which drives the AOID and
        // client-disabled handling in onSharedPreferenceChanged; onDestroy removes the
        // registration.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        usagePermissionPrompt = makeUsagePermissionPromptDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Action 0 is KeyEvent.ACTION_DOWN and key 4 is KEYCODE_BACK. A back press goes to the
        // survey fragment first and is consumed only when its onUpPressed returns true; otherwise
        // normal back handling runs.
        if ((event.getAction() == 0) && (keyCode == 4)) {
            if (surveyFragment != null) {
                if (surveyFragment.onUpPressed()) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Android calls onNewIntent before onResume, so storing the intent lets onResume read the
        // new extras such as show_survey and setup_wizard_done.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        // Re-arms the VPN check for the next resume; see showVpnDialog.
        this.showVpnDialog = true;
        super.onPause();
    }


    @Override
    public void onResume() {
        String connInfoMessage;
        RegistrationWaitType registrationReason;

        // setup_wizard_done suppresses the wizard for this resume, so the wizard is not relaunched
        // right after it reports completion.
        boolean setupWizardCompleted = this.getIntent().getBooleanExtra("setup_wizard_done", false);

        // premiumFlag starts each resume false. It becomes true only when the wizard is launched
        // below, and then blocks checkVpn and the trial survey logic.
        ui.premiumFlag = false;

        Intent currentIntent = this.getIntent();

        showSurveyFromNotification = currentIntent.getBooleanExtra("show_survey", false);

        // consume the extra so it only triggers once
        currentIntent.removeExtra("show_survey");

        LOGGER.warn("Survey: onResume: setupWizardCompleted={} MMC_DISABLE={} showSurvey: {}",
                setupWizardCompleted,
                this.moboSharedPrefs.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED),
                showSurveyFromNotification);

        // trialUtils is refreshed before any trial decision in this method.
        this.trialUtils.refresh();

        // With the client disabled only the disable dialog is shown, and the wizard, email,
        // permissions, service start and VPN check are all skipped. The trial block further down
        // still runs.
        if (this.moboSharedPrefs.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {
            onMMCClientDisable();
        } else {
            // An expired trial calls super.onResume here. If the current phase's survey is already
            // done, the end-of-trial screen is started and nothing else in this method runs.
            if (trialUtils.isTrialEnabled() && (trialUtils.isTrialExpired())) {
                super.onResume();

                if (presenter.surveyManager.isSurveyCompleted(presenter.surveyManager.getCurrentPhase())) {
                    ui.activity.startEndOfTrialActivity();
                    return;
                }
            }

            // show the setup wizard unless it was just completed
            if (!setupWizardCompleted &&
                    VpnSetupWizardActivity.shouldShowWizard(this.getApplicationContext(), this.serviceManagerState, this.moboSharedPrefs)) {

                LOGGER.warn("WIZ: start setup wizard");
                // The wizard inherits enable_and_close, this screen finishes, and premiumFlag is
                // set so the VPN check and the survey below stay quiet for this resume.
                Intent setupWizardIntent = new Intent(this, clientContext.getSetupWizardActivityClass());
                setupWizardIntent.putExtra("enable_and_close", currentIntent.getBooleanExtra("enable_and_close", false));
                startActivity(setupWizardIntent);
                this.finish();
                ui.premiumFlag = true;

            } else { //wizard was completed or we are sending the email for later registration

                // Recipients come from the global activation email config; an empty list skips the
                // email path and goes to location and permissions.
                String[] recipients = MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients();

                // only try once to send activation email to user
                Boolean activationEmailSent = this.moboSharedPrefs.getBoolean(MelvinorPreference.ACTIVATION_EMAIL_SENT);
                if (recipients.length > 0 && !activationEmailSent) {
                    LOGGER.warn("WIZ: setup is complete, sending email");
                    if (emailHelper == null ){
                        emailHelper = new ActivationEmailHelper(this.moboSharedPrefs, this);
                    }

                    connInfoMessage = getString(R.string.registration_progress_dialog_email);
                    registrationReason = RegistrationWaitType.ACTIVATION_EMAIL;

                    // If the AOID is already set the email goes out now; otherwise a progress
                    // dialog waits and onSharedPreferenceChanged sends it once the AOID arrives.
                    // In either case handlePermissions is not called on this resume.
                    if (!waitForRegistration(connInfoMessage, registrationReason)){
                        emailHelper.sendActivationEmail();
                    }
                    LOGGER.warn("WIZ: Activation email required.");

                } else {

                    // Runs only while bonding is enabled; a false result from
                    // checkWifiBoostScanPermission also stops any later attempt in this instance.
                    if (ChartRenderer.isBondingEnabled(featureManager.preferences) && shouldShowLocationPermission && !promptedLocationPermission){
                        if (!CacheUtilities.checkWifiBoostScanPermission(this)){
                            shouldShowLocationPermission = false;
                        }
                        promptedLocationPermission = true;
                    }
                    LOGGER.warn("WIZ: Activation email already sent.");
                    this.handlePermissions();
                }
            }

            // VpnCacheService start is attempted on every resume that is not client-disabled,
            // including one that has just launched the wizard.
            ServiceStarter.startServiceSafely(this, new Intent(this.getApplicationContext(), VpnCacheService.class),
                    platformRestrictions, clientContext, false);

            // checkVpn needs the ENABLED preference and no wizard launched on this resume. It also
            // needs either showVpnDialog, set by a prior onPause, or the force_check_vpn extra.
            if (this.moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED)
                    && (this.showVpnDialog || this.shouldForceCheckVpn())
                    && !ui.premiumFlag) {
                LOGGER.warn("VpnSimpleActivity: checkVpn()");
                this.checkVpn();
            }
        }

        // The trial block needs a current phase and a connection type other than NONE; with no
        // network no registration dialog or survey is shown.
        if (trialUtils.getCurrentPhase() != null &&  (ConnectivityUtils.getConnectionType(this.getApplicationContext()) != ConnectionType.NONE)) {

            connInfoMessage = null;
            registrationReason = null;

            // Only the notification flag is passed here. A non-null phase makes the wait a SURVEY
            // wait, so the survey opens once the AOID arrives; otherwise it is a plain
            // MMC_REGISTRATION wait with the 10 s timeout.
            TrialPhaseConfig surveyTrialPhaseConfig = trialUtils.getSurveyPhase(showSurveyFromNotification);
            if (surveyTrialPhaseConfig != null) {
                connInfoMessage = getString(R.string.registration_progress_dialog_trial_survey);
                registrationReason = RegistrationWaitType.SURVEY;
            } else {
                connInfoMessage = getString(R.string.registration_progress_dialog);
                registrationReason = RegistrationWaitType.MMC_REGISTRATION;
            }

            // Example: with a current phase and the AOID still -1, the progress dialog is shown
            // and this returns. The feedback and survey logic below runs only on resumes where the
            // AOID is set and no wait is pending.
            if ((ui.premiumFlag) || (connInfoMessage != null && waitForRegistration(connInfoMessage, registrationReason))){
                // dont prompt waiting for registration or survey
                super.onResume();
                return;
            }

            // The feedback reminder is considered only when the resume did not come from the
            // survey notification and the reminder has not been shown yet in this instance;
            // otherwise the survey is tried directly.
            if ((!showSurveyFromNotification) && (!promptedFeedback)) {
                TrialPhaseConfig config = this.trialUtils.getCurrentPhase();
                boolean promptFeedback = false;

                // promptFeedback becomes true only for an unfinished survey whose reminder is
                // enabled, alert-driven and pending in the scheduler; a missing survey or reminder
                // leaves it false.
                if (!this.trialUtils.isSurveyCompleted(config)) {
                    SurveyConfig survey = config.getSurvey();
                    if (survey != null) {
                        ReminderConfig reminder = survey.getReminder();
                        if (reminder != null) {
                            if (reminder.isEnabled() && reminder.isAlertDriven()) {
                                promptFeedback =  this.trialUtils.scheduler.hasPendingReminder(survey);
                            }
                        }
                    }
                }

                // The dialog takes the place of the survey on this resume; choosing yes then opens
                // the survey with the forced phase lookup.
                if (promptFeedback){
                    launchFeedbackDialog(trialUtils.getCurrentPhase().getSurvey().getReminder());
                    promptedFeedback = true;
                }else {
                    showTrialSurveyIfNeeded();
                }
            }else {
                showTrialSurveyIfNeeded();
            }
        }

        super.onResume();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Reacts only when the AOID key changes to a value other than -1; key names are compared
        // ignoring case.
        if (key.equalsIgnoreCase(MelvinorPreference.AOID.getKey()) && (moboSharedPrefs.getLong(MelvinorPreference.AOID) != defaultAOID)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Completes whatever the wait was for: ACTIVATION_EMAIL sends the email, SURVEY opens
            // the survey, and MMC_REGISTRATION or NOT_WAITING do nothing extra. The presenter is
            // told registration is complete in every case.
            if (pendingRegistrationReason == RegistrationWaitType.ACTIVATION_EMAIL){
                LOGGER.warn("WIZ: AOID changed: {}", moboSharedPrefs.getLong(MelvinorPreference.AOID) );
                if (emailHelper == null ){
                    emailHelper = new ActivationEmailHelper(this.moboSharedPrefs, this);
                }
                emailHelper.sendActivationEmail();
            }
            else if (pendingRegistrationReason == RegistrationWaitType.SURVEY){
                showTrialSurveyIfNeeded();
            }

            waitingForRegistration = false;
            pendingRegistrationReason = RegistrationWaitType.NOT_WAITING;
            presenter.onRegistrationComplete();
        }
        else if (key.equalsIgnoreCase(MelvinorPreference.MMC_CLIENT_DISABLED.getKey())
                && this.moboSharedPrefs.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {
            // The disable dialog also appears while the screen is open, as soon as
            // MMC_CLIENT_DISABLED turns true.
            onMMCClientDisable();
        }

    }

    @Override
    public void onStateChanged(Context context, int newState) {
        super.onStateChanged(context, newState);
    }

    public void onSurveyExit(boolean status) {

        if (surveyFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(surveyFragment);
            transaction.commit();
        }

        surveyFragment = null;
        showingSurvey = false;
        // A finished survey restarts the screen with its current intent, so onCreate and onResume
        // run again; show_survey was already removed from that intent. On failure the screen stays
        // as it is, and a later resume may try the survey again because showingSurvey is now
        // false.
        if (status) {

            LOGGER.warn("Survey: UI completed closing web fragment");

            // restart activity
            Intent intent = this.getIntent();
            this.finish();
            this.startActivity(intent);

        }
        else{
            LOGGER.warn("Survey: UI failed to load");
        }
    }


    public void promptForDataUsagePermission(){

        // Prevents a second show while the single dialog built in onCreate is already on screen.
        if (usagePermissionPrompt.isShowing()){
            return;
        }

        usagePermissionPrompt.show();
    }

    @Override
    public void setShowingFalse() {
        // Only when the wizard config has at least one step and reports completion is the service
        // state preference named after this class's simple name, such as
        // "VpnSimpleWelviZaActivity", set to false; with no steps nothing is written.
        if (( MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps().size() > 0 &&
                MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(this.moboSharedPrefs))) {
            this.serviceManagerState.setPreference(this.getClass().getSimpleName(), false);
        }

    }

    @Override
    public void startCacheService() {
        ServiceStarter.startServiceSafely(this, new Intent(this, VpnCacheService.class),
                this.platformRestrictions, clientContext, false);
    }

    @Override
    public void startSettingsActivity(){
        Intent settingsActivityIntent = new Intent(this, VpnSettingsActivity.class);
        startActivity(settingsActivityIntent);
    }


    /**
     * Why the progress dialog is up, which decides what onSharedPreferenceChanged does when the
     * AOID arrives; only MMC_REGISTRATION has a timeout.
     */
    public enum RegistrationWaitType {
        NOT_WAITING,
        ACTIVATION_EMAIL,
        SURVEY,
        MMC_REGISTRATION;
    }


}
