/*
 * Base for screens that show a single feature with an on/off button. onCreate injects
 * dependencies, builds the toolbar, colors and description from the global and per-feature config,
 * and wires the button. setOnOffButtonOn and setOnOffButtonOff keep buttonOn in step with the
 * button's tint and text; turning on takes effect at once, while turning off first asks for
 * confirmation in a dialog whose buttons go through buttonOffListener. Subclasses supply the
 * layout, title, feature config, settings screen and onButtonStateChanged, which this class calls
 * only after buttonOn is updated. listenerAdapter is registered with eventBus in onResume and
 * removed in onPause.
 */
package com.velledex.cacheengine.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.agent.CacheStore;
import app.agent.ResponseListener;
import app.account.ServiceDescriptor;
import app.entity.StorageService;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.di.AppSubcomponent;
import app.di.MelvinorSettings;
import app.di.PreferenceEventForwarder;
import app.di.WifiReportUtils;
import app.cache.manager.ClientControl;
import app.cache.manager.PrivacyToggle;
import app.ui.WizardViewUtils;
import data.node.JsonParser;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import app.cache.resources.ColorRes;
import app.cache.resources.DrawableIds;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.cache.resources.MenuIds;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 *  This activity is the base for all simple wizard IA activities.
 *  It's responsible for setting the layout resources and populating them
 *  based on the settings config.
 */

public abstract class SimpleBaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static Logger LOGGER = MoboLogger.INSTANCE.getLogger(SimpleBaseActivity.class.getSimpleName());
    public TextView firstIconTextLarge;
    public TextView firstIconTextSmall;
    public ImageView firstIcon;
    public Button onOffButton;
    public TextView description;
    /**
     * Mirrors the button's shown state; in this class only setOnOffButtonOn and setOnOffButtonOff
     * write it, and the click handler reads it to choose between turning on and asking to turn
     * off.
     */
    public boolean buttonOn = false;
    /**
     * Text color applied to the two icon texts and the description in onCreate.
     */
    public int foregroundColor = 0xff615750;
    /**
     * Only the positive choice acts, switching the button off and reporting the new state; the
     * negative choice just closes the dialog.
     */
    public DialogInterface.OnClickListener buttonOffListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    setOnOffButtonOff();
                    onButtonStateChanged(buttonOn);
                    break;
            }
        }
    };

    @Inject
    public JsonParser jsonParser;

    @Inject
    public ClientControl serviceManagerState;

    @Inject
    public SchemaAccessorApi domainBlacklistDataSourceFactory;
    @Inject
    public Repositories dataUsageDataSourceFactory;

    @Inject
    public ServiceDescriptor clientContext;

    @Inject
    public ResponseListener eventBus;

    @Inject
    public StorageService objectStoreManager;

    @Inject
    public PrivacyToggle platformRestrictions;

    @Inject
    public PreferenceService moboSharedPrefs;

    @Inject
    public CacheStore cacheUsage;

    @Inject
    public MelvinorSettings featureManager;

    /**
     * Created in onCreate after injection, then registered with eventBus in onResume and removed
     * in onPause.
     */
    public PreferenceEventForwarder listenerAdapter;

    /**
     * This gives the base title used by the subclasses
     */
    public abstract String getBaseTitle();

    /**
     * Defines the content view
     */
    public abstract int getContentView();

    /**
     * Per-feature config read for the description, both button texts and the feature title in the
     * off confirmation.
     */
    public abstract FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig();

    @Override
    public void onBackPressed() {
        // With more than one feature displayed the activity is finished directly; otherwise
        // default back handling applies.
        if (MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1) {
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come first, since steps below read injected fields such as clientContext
        // for the logo and moboSharedPrefs for the description.
        AppSubcomponent subcomponent = (AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent();
        subcomponent.injectSimpleBaseActivity(this);

        listenerAdapter = new PreferenceEventForwarder(this);

        // The subclass layout must contain root, toolbar, logo_image, appbar_layout and the icon,
        // text, description and button views looked up below.
        setContentView(getContentView());
        View rootView = findViewById(ViewIds.root);
        //Setup the Toolbar
        Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
        ImageView icon = (ImageView) toolbar.findViewById(ViewIds.logo_image);

        toolbar.setOverflowIcon(getResources().getDrawable(DrawableIds.ic_action_more_vert));

        if (MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1) {
            //There is more than one feature. So we hide the logo and show the title with a back arrow.

            icon.setVisibility(View.GONE);
            toolbar.setTitle(getBaseTitle());

            toolbar.setNavigationIcon(DrawableIds.ic_action_previous);

        } else {
            //There is only one feature. So we simply display the logo.

            toolbar.setNavigationIcon(null);
            toolbar.setTitle("");

            icon.setVisibility(View.VISIBLE);
            // getTimeout() is used as an image resource id, and the logo is set only when it
            // differs from -100.
            if (clientContext.getTimeout() != -100) {
                icon.setImageResource(clientContext.getTimeout());
            }

        }
        AppBarLayout appBarLayout = (AppBarLayout)findViewById(ViewIds.appbar_layout);
        WizardViewUtils.tintToolbar(appBarLayout);

        // Installed as the action bar after its title and navigation icon are configured, so the
        // options menu below appears on this toolbar.
        setSupportActionBar(toolbar);

        // The navigation icon goes through onBackPressed, so it follows the same one-feature or
        // several-feature rule as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The background comes from a hex string in the branding config; Color.parseColor throws
        // IllegalArgumentException on a malformed value.
        int color = Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureEnabledBackgroundColorHex());
        rootView.setBackgroundColor(color);

        //Initialize the views on the page.
        firstIcon = (ImageView) findViewById(ViewIds.simple_parent_activity_icon);
        firstIconTextLarge = (TextView) findViewById(ViewIds.simple_parent_activity_textview_big);
        firstIconTextSmall = (TextView) findViewById(ViewIds.simple_parent_activity_textview_small);
        description = (TextView) findViewById(ViewIds.description);

        firstIconTextSmall.setTextColor(foregroundColor);


        firstIconTextLarge.setTextColor(foregroundColor);

        description.setTextColor(foregroundColor);

        if (getFeatureUIConfig().isHideDescOnFeaturePage()) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
            // Template placeholders are resolved first, then stat placeholders are replaced, and
            // the result is rendered as HTML.
            String descTxt = WifiReportUtils.replaceStatPlaceholders(NotificationOverlayManager.resolveTemplate(getFeatureUIConfig().getDescription(),
                    getApplicationContext(), moboSharedPrefs));
            description.setText(Html.fromHtml(descTxt));
        }

        onOffButton = (Button) findViewById(ViewIds.simple_parent_activity_button);

        onOffButton.setElevation(3f);

        // Turning on takes effect at once; turning off goes through showOffAlert and happens only
        // if the user confirms.
        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonOn) {
                    showOffAlert();
                } else {
                    setOnOffButtonOn();
                    onButtonStateChanged(buttonOn);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the root menu (action bar) menu.
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // Returning false when several features are shown means no options menu is displayed.
        if (globalConfig.getFeatureUI().getNumberFeaturesDisplayed() > 1) {
            return false;
        }
        int menuRes;
        MenuConfig menuConfig = globalConfig.getMenuConfig();
        // Menu chosen in priority order: pr_only when isSendPROnly, then help_only unless
        // developer mode is on, otherwise the full menu.
        if(globalConfig.getMenuConfig().isSendPROnly()) {
            menuRes = MenuIds.pr_only;
        }
        else if(menuConfig.isHelpOnly() && !moboSharedPrefs.isDeveloperMode())
            menuRes = MenuIds.help_only;
        else
            menuRes = MenuIds.activity_welviza;

        getMenuInflater().inflate(menuRes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, including ids not matched here.
        int current = item.getItemId();
        if (current == ViewIds.action_settings) {
            startSettingsActivity();
        } else if (current == ViewIds.action_help) {
            Intent help = new Intent(this, HelpActivity.class);
            startActivity(help);
        } else if (current == ViewIds.action_debug) {
            Intent debug = new Intent(this, DebugActivity.class);
            startActivity(debug);
        } else if (current == ViewIds.action_connection_monitor) {
            Intent debug = new Intent(this, ConnectionMonitorActivity.class);
            startActivity(debug);
        } else if (item.getItemId() == ViewIds.action_report_problem) {
            // The report screen's class is supplied by clientContext.
            startActivity(new Intent(this, clientContext.getReceiverClass()));
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * This gets called when the on/off button state changes.
     * {@link #buttonOn} is updated prior to this call.
     */
    public abstract void onButtonStateChanged(boolean buttonOn);

    public abstract void startSettingsActivity();

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so the forwarder stays attached only between
        // resume and pause.
        eventBus.onDone(listenerAdapter);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.onStart(listenerAdapter);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Tint, text and flag are updated together so buttonOn always matches what the button shows;
     * setOnOffButtonOn does the same for the on state.
     */
    public void setOnOffButtonOff() {
        WizardViewUtils.tintButton(onOffButton, false);
        onOffButton.setText(Html.fromHtml(getFeatureUIConfig().getDisabledButtonText()));
        buttonOn = false;
    }

    public void setOnOffButtonOn() {
        WizardViewUtils.tintButton(onOffButton, true);
        onOffButton.setText(Html.fromHtml(getFeatureUIConfig().getEnabledButtonText()));
        buttonOn = true;
    }

    /**
     * The feature title is formatted into the turn_off_confirmation string, and both buttons share
     * buttonOffListener, which acts only on the positive one.
     */
    public void showOffAlert() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(String.format(getString(SetupWizardStrings.turn_off_confirmation), getFeatureUIConfig().getFeatureTitle()))
                .setPositiveButton(getString(android.R.string.yes), buttonOffListener)
                .setNegativeButton(getString(android.R.string.no), buttonOffListener)
                .show();
        Logger viewUtilsLogger = WizardViewUtils.logger;
        // Colors are set after show(), because AlertDialog.getButton returns its buttons only once
        // the dialog has been created; both buttons get dark_gray text.
        if (dialog != null) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(ContextCompat.getColor(dialog.getContext(), ColorRes.dark_gray));
            }
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextColor(ContextCompat.getColor(dialog.getContext(), ColorRes.dark_gray));
            }
        }
    }
}
