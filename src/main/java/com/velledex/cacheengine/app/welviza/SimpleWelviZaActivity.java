/*
 * Base home screen activity that builds the feature screen, starts the screens its subclasses
 * name, and loads product licenses in the background. onCreate gets its fields from the app
 * component, builds WelviZaView and HomePresenter, and wires each feature button according to the
 * feature UI config. onResume handles a deep link, refreshes the home screen, registers the state
 * receiver, and runs the cell-blocked and Safe DNS checks. If billing is available and the setup
 * wizard is done, onResume also starts license loading on a worker thread behind a loading dialog.
 * onPause, onStop and onDestroy undo this work and mark the screen as not showing. The worker and
 * onBillingSetupFinished share productManager and its shutdown flag, and the worker posts every
 * view change back to the main thread.
 */
package com.velledex.cacheengine.app.welviza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.ProductLicense;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.ProblemReportChecker;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.wifisecurity.ValroVoSettings;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.permissions.PermissionsHelper;
import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.common.billing.provider.BillingResponse;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ToggleEnabledUIConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.ProductCategory;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.logging.MoboLogger;

import app.lifecycle.ConnectivityUtils;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.Callback;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import app.preferences.TrackingSink;
import app.di.AppSubcomponent;
import app.di.MelvinorSettings;
import app.di.WifiReportUtils;
import app.welviza.ui.WelviZaView;
import app.welviza.ui.DataUsageDialogRunnable;
import app.welviza.ui.HomePresenter;
import app.welviza.ui.ToggleCheckedListener;
import app.cache.manager.ClientControl;
import app.cache.manager.ConnectionStore;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.WifiCommandListener;
import app.ui.WizardViewUtils;
import app.cache.resources.DialogThemeResources;
import app.cache.resources.DrawableIds;
import app.cache.resources.MenuIds;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.channelserver.ServerHolder;
import app.channelserver.ServerMarker;
import app.billing.ProductManager;
import app.billing.ProductManagerFactory;
import app.core.products.ProductManagerFactoryImpl;
import app.billing.product.BillingSetupListener;
import app.billing.product.ProductSnapshot;
import app.billing.product.ServiceValidationListener;
import app.account.ServiceDescriptor;
import app.util.ChartRenderer;
import app.cache.config.ConnectionDetailsManager;
import app.agent.TelephonyDeviceInfo;
import app.agent.ReportFileProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Receives commands, preference changes, service-validation failures and billing-setup results.
 * Each call is either handled here or passed to the presenter. Subclasses supply the target
 * screens, the settings screen and the cache service start.
 */
public abstract class SimpleWelviZaActivity extends PermissionsHelper.PermissionsBaseActivity implements WifiCommandListener, SharedPreferences.OnSharedPreferenceChangeListener, ServiceValidationListener, BillingSetupListener {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleWelviZaActivity.class.getSimpleName());
    @Inject
    public TrackingSink gpsLocation;
    @Inject
    public TelephonyDeviceInfo telephonyManager;
    @Inject
    public ReportFileProvider prHelper;
    @Inject
    public SurveyManager trialUtils;
    @Inject
    public PreferenceService moboSharedPrefs;
    @Inject
    public ConnectionStore moboSharedPrefsListener;
    @Inject
    public MelvinorSettings featureManager;
    @Inject
    public PrivacyToggle platformRestrictions;
    @Inject
    public ClientControl serviceManagerState;
    @Inject
    public ServiceDescriptor clientContext;
    @Inject
    public ProductManagerFactory productManagerFactory;
    @Inject
    public ConnectionDetailsManager connectionDetailsManager;
    /**
     * Created in onCreate, registered with its stateChangeFilter on every onResume and
     * unregistered in onPause, so registrations stay paired.
     */
    private CacheStateReceiver receiver = null;
    /**
     * ui and presenter are built in onCreate and used without null checks by the menu, resume,
     * pause and callback code. They must therefore exist before any of those run.
     */
    public WelviZaView ui;
    public HomePresenter presenter;

    /**
     * Both productHolder and productManager are created on the first setupLicenses worker run and
     * reused on later resumes. onStop only shuts down the providers and keeps the manager object.
     */
    private ProductSnapshot productHolder = null;
    private ProductManager productManager=null;

    public final ServerMarker channelFactoryProvider = new ServerHolder();

    /**
     * Upper bound on the worker's wait for billing setup. With 500 ms sleeps this allows about ten
     * polls before the worker gives up and goes on.
     */
    private static final long PM_INIT_LIMIT_MS = 5000L;
    /**
     * Holds the most recently shown loading dialog. Each showLoadingDialog call replaces it with a
     * new dialog that has its own dismiss timer.
     */
    private Dialog loadingDialog;
    private static final int MSG_DISMISS_DIALOG = 0;
    /**
     * Delay in milliseconds after which DialogDismissHandler closes the loading dialog if it is
     * still showing, even when the worker never hides it.
     */
    private static final int LOADING_DIALOG_TIME_OUT = 10000;

    /**
     * Handler made on the thread that shows the dialog, which is the main thread when called from
     * onResume. It acts only on MSG_DISMISS_DIALOG and ignores every other message code.
     */
    public static class DialogDismissHandler extends Handler {
        public final Dialog dialog;

        public DialogDismissHandler(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override public void handleMessage(Message msg) {
            if (msg.what == MSG_DISMISS_DIALOG) {
                SimpleWelviZaActivity.hideDialog(dialog);
            }
        }
    }

    /**
     * Accepts null and skips dialogs that are not showing. It swallows any exception thrown by
     * dismiss, for example when the window is already gone, so callers never need a try block.
     */
    private static void hideDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // nothing we can do
        }
    }

    private void hideLoadingDialog() { hideDialog(loadingDialog); }

    /**
     * Allows only one cell-blocked check at a time. It is set when a check starts and cleared in
     * the callback's finally block.
     */
    private AtomicBoolean networkTesting = new AtomicBoolean(false);
    private void checkDataAccess() {
        // The battery-saver prompt appears only on API 23 to 25 inclusive, and only when
        // power-save mode is on and this package is not exempt from battery optimizations.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 26) {
            PowerManager powerManager = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager.isPowerSaveMode() && !powerManager.isIgnoringBatteryOptimizations(this.getPackageName())) {
                WifiReportUtils.showBatterySaverDialog(SimpleWelviZaActivity.this);
            }
        }

        // getAndSet returns the old value. If two resumes come quickly, the first sees false and
        // starts a check, and the second sees true and skips until the callback resets the flag.
        if (!networkTesting.getAndSet(true)) {
            final Context appContext = this.getApplicationContext();
            Callback callback = new DataBlockedListener() {
                @Override
                public void callback(Object result) {
                    // The callback result is read as a Boolean. Null or false means cellular data
                    // is not blocked, so nothing is shown.
                    Boolean cellBlocked = (Boolean) result;
                    try {
                        if (cellBlocked != null && cellBlocked) {
                            // With optimization enabled and no Wi-Fi, the data-saver dialog is
                            // posted with runOnUiThread, so it is built on the main thread
                            // whatever thread delivers the callback. Otherwise, when the
                            // optimization feature is enabled, only a long toast is shown.
                            if (featureManager.isOptimizationEnabled() && !ConnectivityUtils.isWifiConnected(appContext)) {
                                LOGGER.warn("cellular is blocked, prompt disable Data Saver");
                                runOnUiThread(new DataUsageDialogRunnable(this));
                            } else if (featureManager.isOptimizationFeatureEnabled()) {
                                LOGGER.warn("cellular is blocked, warn no bonding");
                                NotificationOverlayManager.showToast(appContext, getString(SetupWizardStrings.cellular_blocked_unable_to_bond), Toast.LENGTH_LONG);
                            }
                        }
                    } finally {
                        // The reset sits in finally so that an exception in the prompt logic still
                        // allows the next resume to run a new check.
                        networkTesting.set(false);
                    }
                }
            };
            ConnectivityUtils.checkCellBlocked(appContext, callback, ServerHolder.instance);
        }
    }

    /** The cell-blocked check's answer; its dialog (DataUsageDialogRunnable) shows over this screen. */
    public abstract class DataBlockedListener implements Callback {
        public final SimpleWelviZaActivity activity = SimpleWelviZaActivity.this;
    }

    public abstract void startCacheService();

    /**
     * Rebuilds the screen from scratch by finishing and then restarting with the same intent. The
     * license UI update calls this when cancelled licenses or the loaded flag appear while the
     * premium layout is hidden.
     */
    public void reloadUI() {
        finish();
        startActivity(this.getIntent());
    }


    @Override
    public void onCommand(Context context, int id, int cmd, String msg) {
    }

    /**
     * Runs on every resume. The dialog therefore appears each time the screen returns while the
     * Safe DNS preference is set and the service is connected.
     */
    public void checkSafeDnsReady() {
        if (moboSharedPrefs.getBoolean(MelvinorPreference.DNS_USE_SAFE_DNS) && serviceManagerState.isConnected()) {

            androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this);
            androidx.appcompat.app.AlertDialog sdDialog = b.create();
            sdDialog.setTitle(getString(SetupWizardStrings.block_safe_dns_error_title));
            String message = getString(SetupWizardStrings.block_safe_dns_error_message);
            sdDialog.setMessage(message);
            String okLabel = getString(android.R.string.ok);
            // The neutral button's listener does nothing. The AlertDialog closes itself when the
            // button is pressed, so a single OK is enough.
            DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}

            };
            sdDialog.setButton(DialogInterface.BUTTON_NEUTRAL, okLabel, listener);
            sdDialog.show();
        }
    }


    /**
     * Builds a full-width bar 5 dp tall in the branding home background color. The height is
     * converted with the display density and truncated: at density 2.75, 5 × 2.75 = 13.75 becomes
     * 13 px. Color.parseColor throws IllegalArgumentException if the configured hex string is
     * malformed.
     */
    public View getDivider() {
        View view = new View(this);
        float scale = getResources().getDisplayMetrics().density;
        int dpInPixels = (int) (5 * scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpInPixels);
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getHomeBackgroundColorHex()));
        return view;
    }

    /**
     * Hides the UI elements for disabled features
     */
    public void hideFeaturesUI() {
        LOGGER.warn("DISABLE: UI hidden");
        // INVISIBLE keeps each button's layout space.
        ui.valroVoButton.setVisibility(View.INVISIBLE);
        ui.safeWebButton.setVisibility(View.INVISIBLE);
        ui.dataSaverButton.setVisibility(View.INVISIBLE);
        // Setting the global hide flags as well means later code that reads the config, such as
        // onCreate's showFeatures and updateFeatureList, also treats these features as hidden.
        MoboConfigInstance.get().getGlobal().setHideDataSaver(true);
        MoboConfigInstance.get().getGlobal().setHideSafeWeb(true);
        MoboConfigInstance.get().getGlobal().setHideValroVo(true);
    }

    /**
     * Request codes for launched screens. Feature screens started with fromUi true use
     * REQUIRE_REGISTRATION, and the subscription screen uses CHECK_REGISTRATION, which
     * onActivityResult does not act on.
     */
    public static final int REQUIRE_REGISTRATION = 111;
    public static final int REQUIRE_VIEW = 112;
    public static final int CHECK_REGISTRATION = 113;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for REQUIRE_REGISTRATION closes the home screen, whatever the result code is.
        if(requestCode == REQUIRE_REGISTRATION){
            this.finish();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResponse billingResponse) {
        // An OK response clears productManager.shutdown, which ends the wait loop in setupLicenses
        // early. A failure is only logged, so the worker waits out the full PM_INIT_LIMIT_MS.
        if(billingResponse == BillingResponse.BILLING_RESPONSE_RESULT_OK){
            LOGGER.warn("onBillingSetupFinished: OK");
            if(productManager != null) {
                productManager.shutdown = false;
            }
        }else{
            LOGGER.warn("onBillingSetupFinished: failed: {}",billingResponse.getSystemCode());
        }

    }

    @Override public void onCreate(Bundle savedInstanceState) {

        // Order matters: injection must come before init, which receives the injected preferences.
        // setContentView must come before the findViewById calls below so that the layout they
        // search exists.
        super.onCreate(savedInstanceState);

        AppSubcomponent appComponent =  (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext()).getComponent();
        appComponent.injectSimpleWelviZaActivity(this);

        init(moboSharedPrefs);

        // The layout resource id comes from the descriptor, so each client can supply its own home
        // layout.
        setContentView(clientContext.getBatchSize());
        receiver = new CacheStateReceiver(this);

        ui = new WelviZaView(this, moboSharedPrefs, trialUtils);
        ui.showFeatures(ui.featureUiConfig.getDisplayOrderList(), ui.globalConfig.isHideValroVo(),
                ui.globalConfig.isHideWifiBoost(), ui.globalConfig.isHideDataSaver(), ui.globalConfig.isHideSafeWeb());
        presenter = new HomePresenter(appComponent, ui);

        // The config listener given here is the one onPause unregisters, so listening is limited
        // to the visible period.
        GlobalConfig global = MoboConfigInstance.get(presenter.configListener).getGlobal();
        // When only one feature is displayed, the presenter gets an empty order and every flag
        // false. Otherwise each show flag is the negation of its hide flag, except the optimize
        // flag, which comes from canOptimize.
        if (global.getFeatureUI().getNumberFeaturesDisplayed() == 1) {
            presenter.updateFeatureList(new String[0], false, false, false, false);
        } else {
            presenter.updateFeatureList(global.getFeatureUI().getDisplayOrderList(), !global.isHideValroVo(),
                    presenter.canOptimize(global), !global.isHideSafeWeb(), !global.isHideWifiBoost());
        }
        // The enabled toggle appears only when its config exists and show is true. Its label
        // follows the ENABLED preference: true gives labelOn and false gives labelOff.
        ToggleEnabledUIConfig config = presenter.getToggleEnabledConfig();
        if (config != null && config.getShow()) {
            presenter.view.toggleEnabledLayout.setVisibility(View.VISIBLE);
            presenter.view.setToggleEnabled(presenter.preferences.getBoolean(MelvinorPreference.ENABLED),
                    presenter.preferences.getBoolean(MelvinorPreference.ENABLED) ? config.getLabelOn() : config.getLabelOff(),
                    new ToggleCheckedListener(presenter, config));
        } else {
            presenter.view.toggleEnabledLayout.setVisibility(View.GONE);
        }

        // A clickable button first checks feature availability and then launches with fromUi
        // false. That uses REQUIRE_VIEW, so returning does not finish this screen. A non-clickable
        // button is stripped by setWelviZaButtonNotClickable.
        if (ui.featureUiConfig.getValroVoFeatureUI().isClickable()) {
            ui.valroVoButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    if (!presenter.isFeatureAvailable(UIFeature.VALROVO)) {
                        presenter.onFeatureUnavailable();
                    } else if (presenter.preferences.getBoolean(MelvinorPreference.LICENSE_ACTIVE)) {
                        presenter.view.activity.startValroVoActivity(false);
                    } else {
                        presenter.view.activity.startActivity(new Intent(presenter.view.activity, ValroVoSettings.class));
                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.valroVoButton);
        }

        if (ui.featureUiConfig.getSafeWebFeatureUI().isClickable()) {
            ui.safeWebButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    if (!presenter.isFeatureAvailable(UIFeature.SAFEWEB)) {
                        presenter.onFeatureUnavailable();
                    } else {
                        presenter.view.activity.startSafeWebActivity(false);
                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.safeWebButton);
        }

        if (ui.featureUiConfig.getDataDoublerFeatureUI().isClickable()) {
            ui.dataSaverButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    if (!presenter.isFeatureAvailable(UIFeature.OPTIMIZE)) {
                        presenter.onFeatureUnavailable();
                    } else {
                        presenter.view.activity.startDataSaverActivity(false);
                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.dataSaverButton);
        }
        if (ui.featureUiConfig.getWifiBoostFeatureUI().isClickable()) {
            ui.wifiBoostButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    HomePresenter presenter = SimpleWelviZaActivity.this.presenter;
                    if (!presenter.isFeatureAvailable(UIFeature.BONDING)) {
                        presenter.onFeatureUnavailable();
                    } else {
                        presenter.view.activity.startWifiBoostActivity(false);
                    }
                }
            });
        } else {
            setWelviZaButtonNotClickable(ui.wifiBoostButton);
        }

        // The premium button gets a listener only when there is no active subscription at create
        // time. Its result returns with CHECK_REGISTRATION.
        if(!ChartRenderer.hasActiveSubscription(moboSharedPrefs)){
            ui.premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    WelviZaView view = SimpleWelviZaActivity.this.presenter.view;
                    view.activity.startActivityForResult(SubscriptionsActivity.createIntent(view.getContext(), "subscribe", true), CHECK_REGISTRATION);
                }
            });
        }

        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);

        ImageView logoView = (ImageView) findViewById(ViewIds.logo_image);
        // -100 means no logo of the descriptor's own (as in the setup wizard): the layout's stays.
        if (clientContext.getTimeout() != -100) {
            logoView.setImageResource(clientContext.getTimeout());
        }
        // The title is blanked so the logo image is the only visible branding. The toolbar is
        // tinted before it becomes the action bar.
        toolbar.setOverflowIcon(getResources().getDrawable(DrawableIds.ic_action_more_vert));
        toolbar.setTitle("");
        AppBarLayout appBar = (AppBarLayout) findViewById(ViewIds.appbar_layout);
        WizardViewUtils.tintToolbar(appBar);
        setSupportActionBar(toolbar);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        boolean showHelpOnly = MoboConfigInstance.get().getGlobal().getMenuConfig().isHelpOnly() && !moboSharedPrefs.isDeveloperMode();
        int viewId = !showHelpOnly ? MenuIds.activity_welviza : MenuIds.help_only;
        if (MoboConfigInstance.get().getGlobal().getMenuConfig().isSendPROnly()) {
            viewId = MenuIds.pr_only;
        }
        getMenuInflater().inflate(viewId, menu);
        // The menu is stored in the view before updateMenuVisibility runs, because the presenter
        // works on the menu held there.
        ui.optionsMenu = menu;
        presenter.updateMenuVisibility();
        AppBarLayout appBar = (AppBarLayout) findViewById(ViewIds.appbar_layout);
        WizardViewUtils.tintToolbar(appBar);
        return true;
    }

    public void setShowingFalse() {
        // The key is the runtime class's simple name, so each subclass has its own showing flag.
        // onResume sets it to true and the lifecycle exits set it to false.
        serviceManagerState.setPreference(getClass().getSimpleName(), false);
    }

    @Override
    public void onStop() {

        LOGGER.warn("onStop: productManager.close");
        setShowingFalse();
        // Only the providers are shut down and the manager is kept. The next setupLicenses run
        // will find the shutdown flag set and forward to the providers again.
        if(productManager != null) {
            productManager.shutdownProviders();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        setShowingFalse();
        super.onDestroy();
    }


    /**
     * Returns true for every item, including unknown ids, so no selection is passed on to the
     * default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        HomePresenter presenter = this.presenter;
        int itemId = item.getItemId();
        if (itemId == ViewIds.action_settings) {
            presenter.view.activity.startSettingsActivity();
        } else if (itemId == ViewIds.action_help) {
            presenter.view.activity.startActivity(new Intent(presenter.view.activity, HelpActivity.class));
        } else if (itemId == ViewIds.action_debug) {
            presenter.view.activity.startActivity(new Intent(presenter.view.activity, DebugActivity.class));
        } else if (itemId == ViewIds.action_connection_monitor) {
            presenter.view.activity.startActivity(new Intent(presenter.view.activity, ConnectionMonitorActivity.class));
        } else if (item.getItemId() == ViewIds.action_report_problem) {
            presenter.view.activity.startSupportRequestActivity();
        }
        return true;
    }

    @Override public void onPause() {
        // Stops config updates and the state receiver while the screen is not visible. Both are
        // registered again on the next resume.
        MoboConfigInstance.unregister(presenter.configListener);
        setShowingFalse();
        CacheUtilities.safeUnregisterReceiver(this, receiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // check if this is a dev ops launch
        Intent intent = getIntent();
        Uri data = intent.getData();
        // Every part of the URI is null-checked before it is compared, so partial or malformed
        // links do nothing.
        if (data != null
                && data.getScheme() != null
                && data.getScheme().equals("melvinor")
                && data.getHost() != null
                && data.getHost().equals("devops")
                && data.getPath() != null
                && data.getPath().equals("/280028")) {
            LOGGER.warn("Enabling dev options");
            // Writes 9 to the developer-mode preference, which isDeveloperMode is later read
            // against when choosing the menu.
            moboSharedPrefs.putInt(MelvinorPreference.DEVELOPER_MODE, 9);
            // Clearing the data means later resumes with the same intent, including the one
            // reloadUI starts, do not apply it again.
            intent.setData(null);
        }
        presenter.loadHomeScreen();
        ProblemReportChecker.INSTANCE.checkLastResult(this, moboSharedPrefs);
        // This registration pairs with safeUnregisterReceiver in onPause.
        registerReceiver(receiver, receiver.stateChangeFilter);
        checkDataAccess();
        checkSafeDnsReady();
        // Licenses load only when billing is available and the setup wizard is complete, so a
        // first-time user going through setup starts no billing work.
        if (ChartRenderer.isBillingAvailable()) {
            if (MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(moboSharedPrefs)) {
                this.setupLicenses();
            }
        }
        // Refreshes again after the checks have run. The license results arrive later through
        // runOnUiThread.
        presenter.loadHomeScreen();
        serviceManagerState.setPreference(this.getClass().getSimpleName(), true);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference changes and service-state changes are both passed straight to the presenter.
        presenter.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    public void onStateChanged(Context context, int state) {
        presenter.onStateChanged(context, state);
    }

    @Override
    public void unableToValidateService(String reason, String errorType, String userError) {
        LOGGER.error("unableToValidateService");
    }


    public void setupLicenses() {
        LOGGER.warn("Billing: setupLicenses");
        // The loading dialog is shown only when connected. Otherwise any dialog still open is
        // hidden, and the work below runs without one.
        if (connectionDetailsManager.isConnected()){
            showLoadingDialog();
        }else{
            hideLoadingDialog();
        }
        Thread thread = new Thread(new Runnable() {
            @Override public void run() {
                // When a manager exists but is shut down, it forwards to the providers with this
                // activity as listener. It then polls every 500 ms until onBillingSetupFinished
                // clears the flag or 5 s pass. If billing answers at 1.2 s, the polls at 0, 0.5
                // and 1.0 s see true and the check near 1.5 s exits.
                if(productManager != null && productManager.shutdown) {
                    productManager.forwardToProviders(SimpleWelviZaActivity.this);
                    long start = System.currentTimeMillis();
                    while(productManager.shutdown && (System.currentTimeMillis() -start) <PM_INIT_LIMIT_MS) {
                        // wait until onBillingSetupFinished reopens the product manager
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            LOGGER.warn("wait interrupted");
                        }
                    }
                    LOGGER.warn("PM initialize done: PM closed: ",productManager.shutdown);
                }
                try {
                    LOGGER.warn("Billing: SimpleWelviZaActivity: async license loading");
                    // On the first run the factory is configured with the activity, a SECURE_WIFI
                    // manager is created and its holder is fetched. On later runs the holder is
                    // reloaded only when FORCE_UPDATE_LICENSE is set, and that flag is then
                    // cleared so the reload happens once.
                    if (productManager == null) {
                        LOGGER.warn("Billing: SimpleWelviZaActivity: config PMFactory");
                        ((ProductManagerFactoryImpl)productManagerFactory).configure(ui.activity);
                        productManager = productManagerFactory.getOrCreateProductManager(ProductCategory.SECURE_WIFI, true);
                        productHolder = productManager.getProductHolder(true, SimpleWelviZaActivity.this);
                        LOGGER.warn("Billing license loading complete: {}",productHolder.getLicenseCount());
                    }else{
                        if(moboSharedPrefs.getBoolean(MelvinorPreference.FORCE_UPDATE_LICENSE)) {
                            productHolder = productManager.getProductHolder(true,SimpleWelviZaActivity.this);
                            moboSharedPrefs.putBoolean(MelvinorPreference.FORCE_UPDATE_LICENSE, false);
                            LOGGER.warn("Billing license loading complete: {}",productHolder.getLicenseCount());
                        }else{
                            LOGGER.warn("Billing: did not force product holder reload");
                        }
                    }

                    // A view update is posted only when a holder exists and has at least one
                    // license, because views may be touched only on the main thread.
                    if (productHolder != null) {
                        if(productHolder.getLicenseCount() >0) {
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    WelviZaView ui = SimpleWelviZaActivity.this.ui;
                                    List<ProductLicense> licenses = productHolder.licenses;
                                    boolean expired = productHolder.loaded;
                                    boolean premiumVisible = ui.premiumLayout.getVisibility() == View.VISIBLE;
                                    // keep the latest expiration date of all licenses
                                    ui.subscriptionEndMillis = -1L;
                                    for (ProductLicense license : licenses) {
                                        if (license != null && license.getLicenseExpirationDate() >= ui.subscriptionEndMillis) {
                                            ui.subscriptionEndMillis = license.getLicenseExpirationDate();
                                        }
                                    }
                                    ui.updateResubscribeLabel();
                                    WelviZaView.LOGGER.warn("billing: LicenseLoadingComplete {} expired: {}, Cancelled licenses empty: {}, premium visibility: {}, licenseExpirationMillis: {}",
                                            licenses.size(), expired,
                                            ui.appState.getStringSet(MelvinorPreference.CANCELLED_LICENSES).isEmpty(),
                                            premiumVisible, ui.subscriptionEndMillis);
                                    // Reloads when the cancelled-license set is non-empty or the
                                    // flag read from productHolder.loaded is true, but only if the
                                    // premium layout is not already visible.
                                    if ((!ui.appState.getStringSet(MelvinorPreference.CANCELLED_LICENSES).isEmpty() || expired) && !premiumVisible) {
                                        WelviZaView.LOGGER.warn("activity.reloadUI()");
                                        ui.activity.reloadUI();
                                    }
                                }
                            });
                        }else{
                            LOGGER.warn("Activity failed to update with provider");
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.error("Error writing stats", e);
                }
                // Always posted, whether or not licenses loaded, so the loading dialog closes
                // right away instead of waiting for its 10-second timer.
                runOnUiThread(new Runnable(){
                    @Override public void run() {
                        hideLoadingDialog();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Removes the click listener, hides the next indicator and clears the foreground.
     */
    private void setWelviZaButtonNotClickable(WelviZaButton b) {
        b.setOnClickListener(null);
        b.setNextItemVisible(false);
        b.setForeground(null);
    }

    /**
     * The four start methods share one rule. fromUi true uses REQUIRE_REGISTRATION, so this screen
     * finishes when the launched one returns, while false uses REQUIRE_VIEW and keeps it. The
     * target class comes from the subclass.
     */
    public void startWifiBoostActivity(boolean fromUi) {
        Intent newIntent = new Intent(this, getSimpleWifiBoostClass());
        startActivityForResult(newIntent, fromUi?REQUIRE_REGISTRATION:REQUIRE_VIEW);
    }

    public void startDataSaverActivity(boolean fromUi) {
        Intent newIntent = new Intent(this, getSimpleDataSaverClass());
        startActivityForResult(newIntent, fromUi?REQUIRE_REGISTRATION:REQUIRE_VIEW);
    }

    public void startValroVoActivity(boolean fromUi) {
        Intent newIntent = new Intent(this, getSimpleValroVoClass());
        startActivityForResult(newIntent, fromUi?REQUIRE_REGISTRATION:REQUIRE_VIEW);
    }

    public void startSafeWebActivity(boolean fromUi) {
        Intent newIntent = new Intent(this, getSimpleSafeWebClass());

        startActivityForResult(newIntent, fromUi?REQUIRE_REGISTRATION:REQUIRE_VIEW);
    }

    public abstract Class<?> getSimpleSafeWebClass();

    public abstract Class<?> getSimpleWifiBoostClass();

    public abstract Class<?> getSimpleDataSaverClass();

    public abstract Class<?> getSimpleValroVoClass();

    /**
     * The support screen's class comes from the descriptor, so each client decides which screen
     * handles problem reports.
     */
    public void startSupportRequestActivity() {
        Intent intent = new Intent(getApplicationContext(), clientContext.getReceiverClass());
        startActivity(intent);
    }

    /**
     * Shows the launcher icon with the trial's end text on a separate screen. It then finishes
     * this one so Back does not return to the home screen.
     */
    public void startEndOfTrialActivity() {
        int iconId = DrawableIds.ic_launcher;
        String message = presenter.surveyManager.getTrialConfig().getEndDisplayText();
        Intent intent = new Intent(this, SimpleIconTextActivity.class);
        intent.putExtra("icon", iconId);
        intent.putExtra("text",message);

        this.startActivity(intent);
        this.finish();
    }

    public abstract void startSettingsActivity();

    private void showLoadingDialog() {
        // The dialog is themed through a ContextThemeWrapper and cannot be cancelled, so Back
        // cannot close it. Only hideLoadingDialog or the 10-second handler message dismisses it.
        AlertDialog.Builder loadingDialogBuilder = new AlertDialog.Builder( new ContextThemeWrapper(this, DialogThemeResources.myDialog));
        loadingDialogBuilder.setMessage(SetupWizardStrings.loading);
        loadingDialogBuilder.setCancelable(false);
        loadingDialog = loadingDialogBuilder.create();
        loadingDialog.show();
        Handler dismissDialogHandler = new DialogDismissHandler(loadingDialog);
        dismissDialogHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG,
                LOADING_DIALOG_TIME_OUT);
    }
}
