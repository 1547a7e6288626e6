/*
 * Runs a step-by-step setup wizard driven by configured step definitions and then hands off to the
 * app's main screen. On creation it decides through shouldShowWizard whether any step is needed;
 * if none is, it completes setup at once and never inflates its layout. Otherwise it binds its
 * views and listens for Wi-Fi state broadcasts, wizard events and preference changes, each of
 * which lets the SetupWizard re-evaluate. Each resume redraws the current step. displayStep
 * renders a step, and its button runs performStep, whose callback either redraws the next step or
 * finishes setup. launchMainUI is the single exit: it starts the handler activity in a cleared
 * task and finishes this one.
 */
package com.velledex.cacheengine.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import androidx.appcompat.app.AlertDialog;

import app.agent.ResponseListener;
import app.di.MelvinorSettings;
import app.cache.manager.ClientControl;
import app.client.cache.prompt.SetupWizard;
import app.wifi.vpn.prompt.WifiBoostVpnHandler;
import app.wifisecurity.ui.WebViewFragment;
import app.client.cache.wizard.WizardPreferencesFragment;
import app.ui.WizardViewUtils;
import app.preferences.StringUtils;
import app.lifecycle.ConnectivityUtils;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.Assertions;
import app.preferences.Callback;
import app.preferences.PreferenceService;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardDimens;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.account.ServiceDescriptor;
import app.util.ChartRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Also listens to the default SharedPreferences so that the client being disabled elsewhere ends
 * the wizard straight away.
 */
public class VpnSetupWizardActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Boolean extra set on the main-UI intent only when the wizard finished normally; the
     * prerequisite hand-off uses a separate "setup_wizard_prereq_done" extra instead.
     */
    public static final String EXTRA_SETUPWIZARD_DONE = "setup_wizard_done";

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VpnSetupWizardActivity.class.getSimpleName());

    /**
     * Set to true just before the main activity is started; onResume checks it so a completed
     * wizard does not launch the main UI a second time.
     */
    private boolean isMainUILaunched = false;

    /**
     * Created and registered in onCreate only when the wizard is shown, so it stays null when
     * setup completes at once.
     */
    private BroadcastReceiver wifiReceiver;

    /**
     * Read once when the instance is constructed; the privacy-policy and terms URLs in it decide
     * how clicked description links are handled.
     */
    private ExternalLinks externalLinks = MoboConfigInstance.get().getGlobal().getExternalLinks();

    private SetupWizard setupWizard;

    /**
     * The view fields below are bound by findViewById in onCreate only on the path that shows the
     * wizard, and stay null otherwise.
     */
    public View root;

    public AppBarLayout appBarLayout;

    public TextView title;

    public TextView subtitle;

    public Button button;

    public TextView description;

    public View subtitleDescVertMarginView;

    public TextView cancelText;

    public ImageView icon;

    public ImageView topIcon;

    public ScrollView scrollView;

    public ImageView downScrollArrow;

    public ImageView downScrollArrowBackground;

    /**
     * The injected fields are filled by the inject call in onCreate and must not be read before
     * it.
     */
    @Inject
    public PreferenceService moboSharedPrefs;

    @Inject
    public ClientControl serviceManagerState;

    @Inject
    public ResponseListener eventBus;

    @Inject
    public ServiceDescriptor clientContext;

    @Inject
    public MelvinorSettings featureManager;

    public LinearLayout preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come first because the SetupWizard built next receives the injected
        // preference service, event bus, client control and feature manager.
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext())
                .inject(this);
        final SetupWizardConfig setupWizardConfig =
                MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        // One SetupWizard per activity instance; it holds the current step and completion state
        // that every display method here reads.
        setupWizard = new SetupWizard(setupWizardConfig,
                getApplicationContext(),
                moboSharedPrefs,
                eventBus,
                serviceManagerState,
                featureManager);
        // When no step is needed, setupComplete runs before any layout is set, so none of the view
        // fields are bound on this path.
        if (!shouldShowWizard(getApplicationContext(), serviceManagerState, moboSharedPrefs)) {
            LOGGER.warn("WIZ: already enabled, just launch activity");
            setupComplete();
        } else {
            LOGGER.warn("WIZ: should show wizard");
            // Every findViewById below depends on this layout being set first.
            setContentView(LayoutRes.setup_wizard);
            IntentFilter filter;
            root = findViewById(ViewIds.wizard_root);
            appBarLayout = findViewById(ViewIds.appbar_layout);
            title = findViewById(ViewIds.setup_title);
            subtitle = findViewById(ViewIds.setup_subtitle);
            button = findViewById(ViewIds.setup_button);
            description = findViewById(ViewIds.setup_description);
            subtitleDescVertMarginView = findViewById(ViewIds.setup_subtitle_desc_vert_margin);
            cancelText = findViewById(ViewIds.setup_cancel_text);

            icon = findViewById(ViewIds.setup_icon);

            topIcon = findViewById(ViewIds.setup_top_icon);

            scrollView = findViewById(ViewIds.scroll_view);
            downScrollArrow = findViewById(ViewIds.scroll_down_arrow);
            downScrollArrowBackground = findViewById(ViewIds.scroll_down_arrow_background_circle);
            preferences = findViewById(ViewIds.setup_preferences);

            filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

            // Reacts only to the settled ENABLED and DISABLED states; transitional or unknown
            // states, including a missing extra that defaults to WIFI_STATE_UNKNOWN, are ignored.
            wifiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN);
                    if (extraWifiState == WifiManager.WIFI_STATE_ENABLED) {
                        LOGGER.warn("WIZ: WIFI state enabled");
                        // Lets the wizard re-evaluate steps that depend on Wi-Fi, such as the
                        // Wi-Fi prompt that shouldShowWizard checks.
                        setupWizard.eventUpdated();
                    } else if (extraWifiState == WifiManager.WIFI_STATE_DISABLED) {
                        setupWizard.eventUpdated();
                    }
                }
            };
            registerReceiver(wifiReceiver, filter);

            // Paired with the onDone call in onDestroy, which removes the same listener.
            setupWizard.eventBus.onStart(setupWizard.eventListener);
            // Paired with the unregister call in onDestroy; onSharedPreferenceChanged receives the
            // callbacks.
            PreferenceManager.getDefaultSharedPreferences(this)
                    .registerOnSharedPreferenceChangeListener(this);

            Toolbar toolbar = findViewById(ViewIds.toolbar);
            final ImageView logo_image = findViewById(ViewIds.logo_image);
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle(null);
            // A value of -100 hides the toolbar entirely; any other value is passed straight to
            // setImageResource as the logo drawable.
            if (clientContext.getTimeout() == -100) {
                toolbar.setVisibility(View.GONE);
            } else {
                logo_image.setImageResource(clientContext.getTimeout());
            }

            customiseUI();

            // Each tap scrolls the content down by a fixed 500 pixels with animation.
            downScrollArrowBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (scrollView == null) {
                        return;
                    }
                    int SCROLL_BY_DELTA = 500;
                    scrollView.smoothScrollBy(0, SCROLL_BY_DELTA);
                }
            });
            // Recomputes on every scroll whether content remains below the visible area and shows
            // or hides the down arrow to match.
            scrollView.getViewTreeObserver()
                    .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            View view = scrollView.getChildAt(0);
                            if (view != null) {
                                // diff is the distance from the visible bottom edge to the child's
                                // bottom; for example, a child bottom of 2000, height 800 and
                                // scrollY 1000 gives 200, so the arrow shows, while scrollY 1200
                                // gives 0 and hides it.
                                int diff = view.getBottom() - (scrollView.getHeight()
                                        + scrollView.getScrollY());
                                setScrollDownArrowVisible(diff > 0);
                            }
                        }
                    });
        }
    }

    /**
     * Only the app bar is tinted here; per-step colours are applied later in displayStep.
     */
    public void customiseUI() {
        WizardViewUtils.tintToolbar(appBarLayout);
    }

    /**
     * Chooses one of two non-cancelable dialogs based on the current step's action; a null step
     * falls into the Wi-Fi branch.
     */
    private void cancelTextClicked() {
        final SetupStepConfig step = setupWizard.getCurrentStep();
        // Steps whose action is PROMPT_VPN or OPTIMIZE_CELLULAR get a confirmation whose negative
        // button finishes the activity and whose positive button just dismisses the dialog and
        // stays on the step.
        if (step != null && (step.getAction()
                .equals(SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.name())
                || step.getAction()
                .equals(SetupStepConfig.SetupWizardStepAction.OPTIMIZE_CELLULAR.name()))) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(VpnSetupWizardActivity.this);
            builder.setTitle(SetupWizardStrings.setup_wiz_cancel_title);
            String message = NotificationOverlayManager.resolveTemplate(
                    LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizardCancelMessage.name()),
                    getApplicationContext(),
                    moboSharedPrefs);
            builder.setMessage(message);
            builder.setNegativeButton(SetupWizardStrings.setup_wiz_cancel_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setPositiveButton(SetupWizardStrings.setup_wiz_cancel_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Non-cancelable, so tapping outside or pressing back cannot close the dialog; one of
            // the two buttons must be chosen.
            builder.setCancelable(false);
            builder.show();
        } else {
            // Any other step is treated as the Wi-Fi prompt, and its dialog either skips the step
            // or retries it.
            LOGGER.warn("WIZ: wifi prompt");
            final AlertDialog.Builder builder = new AlertDialog.Builder(VpnSetupWizardActivity.this);
            builder.setTitle(SetupWizardStrings.setup_wiz_cancel_wifi_title);
            int message_resourceid = SetupWizardStrings.setup_wiz_cancel_wifi_message;
            builder.setMessage(builder.getContext().getText(message_resourceid));
            builder.setNegativeButton(SetupWizardStrings.setup_wiz_cancel_wifi_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Persists the skip so that shouldShowWizard later counts Wi-Fi being off but
                    // ignored as not requiring the wizard.
                    moboSharedPrefs.putBoolean(MelvinorPreference.SETUP_WIFI_STATE_IGNORED, true);
                    // Advancing must happen before displayCurrentStep so that the redraw shows the
                    // next step instead of this one.
                    setupWizard.advanceStep();
                    displayCurrentStep();
                }
            });
            builder.setPositiveButton(SetupWizardStrings.setup_wiz_cancel_wifi_position, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retries the step with no callback, so completion is not reported back here;
                    // the redraw that follows reflects whatever state the wizard is now in.
                    setupWizard.performStep(step, null);
                    displayCurrentStep();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Either ends setup, when the wizard is completed or has no current step, or renders the
     * current step, recording the first time it is shown.
     */
    private void displayCurrentStep() {
        final SetupStepConfig step = setupWizard.getCurrentStep();

        LOGGER.warn("WIZ: displayCurrentStep {}", step);
        // A null step on an incomplete wizard is logged as an error, but setup is still completed
        // so the user is not stuck on an empty screen.
        if (setupWizard.isCompleted() || step == null) {
            if (step == null) {
                LOGGER.error("Bypassing setup while incomplete");
            } else {
                LOGGER.warn("WIZ: displayCurrentStep setupComplete");
            }
            setupComplete();
        }

        else {
            // The flag is written only while it is still false, so repeated redraws do not rewrite
            // it.
            if (!moboSharedPrefs.getBoolean(MelvinorPreference.SETUP_WIZARD_SHOWN)) {
				// remember that the wizard has been shown
				moboSharedPrefs.putBoolean(MelvinorPreference.SETUP_WIZARD_SHOWN, true);
			}
            displayStep(step);
        }
    }

    /**
     * super is not called, so the system back button does not close the wizard; it is left through
     * the step buttons or the cancel dialogs.
     */
    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    /**
     * Clears the foreground flag and then removes every listener registered in onCreate.
     */
    @Override
    public void onDestroy() {
        LOGGER.warn("Wizard: onDestroy");

        // The flag is stored under this class's simple name: true only in onResume, false in
        // onPause, onStop and onDestroy.
        serviceManagerState.setPreference(this.getClass()
                .getSimpleName(), false);
        // Any exception is caught and logged, so super.onDestroy always runs; unregistrations
        // after the one that threw are skipped.
        try {
            CacheUtilities.safeUnregisterReceiver(VpnSetupWizardActivity.this, wifiReceiver);

            setupWizard.eventBus.onDone(setupWizard.eventListener);

            // Unregister shared preferences
            PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(this);
        } catch (final Exception e) {
            LOGGER.warn("WIZ: setup wizard unregistration error: {}", e);
        }

        super.onDestroy();
    }

    
    @Override
    public void onPause() {
        serviceManagerState.setPreference(this.getClass()
                .getSimpleName(), false);
        LOGGER.info("Wizard: onPause");
        super.onPause();
    }

    /**
     * Every resume redraws the current step, so changes made while the user was away, such as
     * granting VPN permission, are picked up.
     */
    @Override
    public void onResume() {
        super.onResume();
        LOGGER.info("Wizard: onResume");

        serviceManagerState.setPreference(this.getClass()
                .getSimpleName(), true);

        // This may already lead to launchMainUI through setupComplete, which sets isMainUILaunched
        // before the check below.
        displayCurrentStep();
        // The main UI opens here only when the wizard is completed and either no activation email
        // recipients are configured or the activation email has already been sent.
        if (!isMainUILaunched) {
            if (setupWizard.isCompleted() && (MoboConfigInstance.get()
                    .getGlobal()
                    .getActivationEmailConfig()
                    .getRecipients().length == 0 || moboSharedPrefs.getBoolean(
                    MelvinorPreference.ACTIVATION_EMAIL_SENT))) {
                launchMainUI();
            }
        }
    }

    /**
     * Ends the wizard as soon as the client-disabled preference changes and its stored value is
     * true.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LOGGER.warn("WIZ: SetupActivity share pref: {}", key);
        // The key is compared case-insensitively, and the value is then read through the injected
        // preference service, not from the listener's argument.
        if (key.equalsIgnoreCase(MelvinorPreference.MMC_CLIENT_DISABLED.getKey())
                && moboSharedPrefs.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {
            LOGGER.warn("WIZ: DISABLED, move on!!");
            launchMainUI();
        }
    }

    @Override
    public void onStop() {
        LOGGER.info("Wizard: onStop");

        serviceManagerState.setPreference(this.getClass()
                .getSimpleName(), false);

        super.onStop();
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range and flags, so link taps run the
     * handling below instead of the default URL opening.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan link) {
        int start = strBuilder.getSpanStart(link);
        int end = strBuilder.getSpanEnd(link);
        int flags = strBuilder.getSpanFlags(link);
        // URLs matching neither the privacy policy nor the terms link do nothing when tapped,
        // because their original URLSpan is removed.
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                LOGGER.warn("onClick span: {}", link.getURL());
                // Matches are case-insensitive; the privacy policy always opens through an
                // ACTION_VIEW intent.
                if (link.getURL()
                        .equalsIgnoreCase(externalLinks.getPrivacyPolicy())) {
                    LOGGER.warn("showing privacy");
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(externalLinks.getPrivacyPolicy()));
                    startActivity(intent);
                } else if (link.getURL()
                        .equalsIgnoreCase(externalLinks.getTermsAndConditions())) {
                    // Terms open in an in-app WebViewFragment attached to the wizard root when the
                    // config asks for it; otherwise they go to an ACTION_VIEW intent.
                    if (externalLinks.isShouldDisplayTermsInApp()) {
                        LOGGER.warn("showing terms");
                        WebViewFragment.showInFragment((AppCompatActivity) VpnSetupWizardActivity.this,
                                findViewById(ViewIds.wizard_root),
                                new WebViewFragment(),
                                externalLinks.getTermsAndConditions(),
                                "web_view_fragment_tag");
                        LOGGER.warn("start T&C webview");
                    } else {
                        LOGGER.warn("showing privacy");
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(externalLinks.getTermsAndConditions()));
                        startActivity(intent);
                        LOGGER.warn("start T&C browser");
                    }
                }
            }
        };
        // The new span must be added before the old one is removed, since start, end and flags
        // were read from the old span.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(link);
    }

    /**
     * Resolves the template, parses it as HTML and rewires every link in the result before showing
     * it.
     */
    public void setTextViewHTML(TextView textView, String html) {
        CharSequence updatedText = updateDisplayText(html);
        // A SpannableStringBuilder is used because the spans returned by Html.fromHtml have to be
        // replaced, which needs a mutable copy.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(updatedText);

        URLSpan[] urls = strBuilder.getSpans(0, updatedText.length(), URLSpan.class);
        for (URLSpan span : urls) {
            LOGGER.warn("links detected: {}", span.getURL());
            makeLinkClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
        // Without LinkMovementMethod the TextView would not forward taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Arrow and circle background always change together; the check for null covers the case where
     * the views were never bound.
     */
    private void setScrollDownArrowVisible(boolean visible) {
        if (downScrollArrow == null || downScrollArrowBackground == null) {
            return;
        }
        downScrollArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        downScrollArrowBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Renders one step: cancel link, top logo, description, texts, button action, a type-specific
     * body, colours and scroll arrow; every visibility is set afresh because the same views are
     * reused for each step.
     */
    private void displayStep(final SetupStepConfig step) {
        LOGGER.warn("WIZ: showing setup UI for: {}",
                step
                        .getAction());

        // An empty cancel text hides the link; otherwise it is underlined and opens the cancel
        // dialog.
        if (step.getCancelButtonText()
                .isEmpty()) {
            cancelText.setVisibility(View.GONE);
        } else {
            cancelText.setText(step.getCancelButtonText());
            cancelText.setPaintFlags(cancelText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            cancelText.setVisibility(View.VISIBLE);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LOGGER.warn("SETUPWIZ: cancel clicked");
                    cancelTextClicked();
                }
            });
        }

        // Look up the top logo drawable; report and hide the icon if it is missing.
        String topLogoImageFullName = step
                .getTopLogoImage();
        // getIdentifier returns 0 when no drawable has that name; in that case the error is
        // logged, the assertion helper is called and the top icon is hidden.
        if (!topLogoImageFullName.isEmpty()) {
            int topLogoImageName = getResources().getIdentifier(topLogoImageFullName,
                    "drawable",
                    getPackageName());
            if (topLogoImageName == 0) {
                LOGGER.error("Unknown image {}", topLogoImageFullName);
                Assertions.checkConditionWithMessage(false,
                        "topLogo image asset not found: {}" + topLogoImageFullName);
                topIcon.setVisibility(View.GONE);
            } else {
                topIcon.setImageResource(topLogoImageName);
                topIcon.setVisibility(View.VISIBLE);
            }
        } else {
            topIcon.setVisibility(View.GONE);
        }

        // The spacer between subtitle and description is hidden by default and shown only when the
        // description and the subtitle are both non-empty.
        subtitleDescVertMarginView.setVisibility(View.GONE);
        if (step.getDescriptionText()
                .isEmpty()) {
            description.setVisibility(View.GONE);
        } else {
            CharSequence descriptionText = step.getDescriptionText();
            // Description text goes through setTextViewHTML so that its privacy and terms links
            // become tappable.
            setTextViewHTML(description, (String) descriptionText);
            description.setGravity(step.isCenterDescription() ? Gravity.CENTER
                    : Gravity.START);
            description.setVisibility(View.VISIBLE);
            if (!(StringUtils.isNullOrEmpty(step.getSubtitle()))) {
                subtitleDescVertMarginView.setVisibility(View.VISIBLE);
            }
        }

        // Title and subtitle are resolved as templates and parsed as HTML; setupPreferencesView
        // may hide the subtitle again afterwards.
        title.setText(updateDisplayText(step.getTitle()));
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setText(updateDisplayText(step.getSubtitle()));

        // Button text is parsed as HTML but not resolved as a template.
        button.setText(Html.fromHtml(step.getButtonText()));
        // For preference steps this listener is replaced by the one installed in
        // setupPreferencesView.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.warn("WIZ: setup button clicked");

                setupWizard.performStep(step, new Callback<Boolean>() {
                    @Override
                    public void callback(Boolean isComplete) {

                        LOGGER.warn("WIZ: performStep: {}", isComplete);
                        // A complete result either ends setup or redraws the next step; an
                        // incomplete result matters here only in the PREREQ phase.
                        if (isComplete) {
                            if (setupWizard.isCompleted()) {
                                setupComplete();
                            } else {
                                displayCurrentStep();
                            }
                        } else if (step.getPhase()
                                .equals(SetupStepConfig.StepPhase.PREREQ)) {

                            // An incomplete PREREQ step hands off to the main UI through the
                            // prerequisite path, which skips the VPN checks in launchMainUI.
                            LOGGER.warn("Completed preRequisite");

                            launchMainUI(true);
                        }
                    }
                });
            }
        });

        // Preference steps show a preferences fragment, DISPLAY_ONLY steps show an optional image,
        // and DATA_COLLECTION steps need no extra views.
        if (step.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING) ||
                step.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)) {
            setupPreferencesView(step);
        } else if (step.getType()
                .equals(SetupStepConfig.SetupWizardType.DISPLAY_ONLY)) {
            preferences.setVisibility(View.GONE);
            String setupWizardImageFullName = step
                    .getImageName();
            if (!setupWizardImageFullName.isEmpty()) {
                int setupWizardImageName = getResources().getIdentifier(setupWizardImageFullName,
                        "drawable",
                        getPackageName());
                // An unknown image is only logged, and in that case the icon's visibility is left
                // as it was for the previous step.
                if (setupWizardImageName == 0) {
                    LOGGER.error("Unknown image {}", setupWizardImageFullName);
                } else {
                    icon.setImageResource(setupWizardImageName);
                    icon.setVisibility(step.isShowIcon() ? View.VISIBLE : View.GONE);
                }
            } else {
                icon.setVisibility(View.GONE);
            }
        } else if (step.getType()
                .equals(SetupStepConfig.SetupWizardType.DATA_COLLECTION)) {
            // nothing to set up for data collection steps
		}

		// Each colour string below goes through Color.parseColor, which throws
		// IllegalArgumentException if it cannot parse the value.
		final GlobalConfig global = MoboConfigInstance.get().getGlobal();
        TextView[] textViewsFg = {title, subtitle, description};

        // Apply the step's colour overrides, falling back to the branding colours
        if (!StringUtils.isNullOrEmpty(step.getBackgroundColorHexOverride())) {
            root.setBackgroundColor(Color.parseColor(step.getBackgroundColorHexOverride()));
        } else {
            root.setBackgroundColor(Color.parseColor(global.getBrandingConfig().getForegroundColorHex()));
        }
        if (!StringUtils.isNullOrEmpty(step.getButtonBackgroundColorHexOverride())) {
            WizardViewUtils.tintView(button, Color.parseColor(step.getButtonBackgroundColorHexOverride()));
        } else {
            WizardViewUtils.tintView(button, Color.parseColor(global.getBrandingConfig().getBackgroundColorHex()));
        }
        if (!StringUtils.isNullOrEmpty(step.getButtonTextColorHexOverride())) {
            button.setTextColor(Color.parseColor(step.getButtonTextColorHexOverride()));
        } else {
            button.setTextColor(Color.parseColor(global.getBrandingConfig().getForegroundColorHex()));
        }
        // Title, subtitle and description share the step's foreground override or fall back to
        // black, not to a branding colour.
        int textColor = !StringUtils.isNullOrEmpty(step.getForegroundColorHexOverride())
                ? Color.parseColor(step.getForegroundColorHexOverride())
                : Color.BLACK;
        for (TextView textView : textViewsFg) {
            // The subtitle alone may take its own override colour, found by comparing view ids.
            if (textView.getId() == ViewIds.setup_subtitle
                    && !StringUtils.isNullOrEmpty(step.getSubTitleTextColorHexOverride())) {
                textView.setTextColor(Color.parseColor(step.getSubTitleTextColorHexOverride()));
            } else {
                textView.setTextColor(textColor);
            }
        }
        // The arrow colours reuse the same pair the other way round: the circle takes the
        // foreground colour and the arrow the background colour, so the arrow contrasts with its
        // circle.
        int arrowBackgroundColor = !StringUtils.isNullOrEmpty(step.getForegroundColorHexOverride())
                ? Color.parseColor(step.getForegroundColorHexOverride())
                : Color.parseColor(global.getBrandingConfig().getForegroundColorHex());
        WizardViewUtils.tintView(downScrollArrowBackground, arrowBackgroundColor);
        int arrowColor = !StringUtils.isNullOrEmpty(step.getBackgroundColorHexOverride())
                ? Color.parseColor(step.getBackgroundColorHexOverride())
                : Color.parseColor(global.getBrandingConfig().getBackgroundColorHex());
        WizardViewUtils.tintView(downScrollArrow, arrowColor);

        // Each step starts at the top of the scroll view.
        scrollView.scrollTo(0, 0);
        // Posted so that it runs after layout, when the measured heights are valid; the arrow
        // shows if the child plus vertical padding is taller than the scroll view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                boolean visible = false;
                View view = scrollView.getChildAt(0);
                if (view != null) {
                    visible = scrollView.getHeight()
                            < view.getHeight() + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
                }
                setScrollDownArrowVisible(visible);
            }
        });
    }

    /**
     * Shows a preference chooser in place of the icon and installs a button action tailored to
     * preference steps; displayStep calls it before installing colours.
     */
    private void setupPreferencesView(final SetupStepConfig step) {
        preferences.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        if (StringUtils.isNullOrEmpty(step.getSubtitle())) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
        }
        WizardPreferencesFragment fragment = null;
        // BOND_SETTING takes its policy names and descriptions from the Wi-Fi bonding config and
        // stores the choice under WIFI_BONDING_POLICY.
        if (step.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING)) {
            final WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
            fragment = new WizardPreferencesFragment(
                    MelvinorPreference.WIFI_BONDING_POLICY,
                    wifiBonding.getSettingsDescriptions(),
                    wifiBonding.getPolicyNames(),
                    step,
                    SetupWizardDimens.setup_wiz_preferences_text_size);
        } else if (step.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)) {
            // SAFEWEB_SETTING builds parallel arrays from the explicit DNS map, so position i of
            // the policy keys matches position i of the descriptions.
            final Map<String, DnsProtocolConfig> dnsConfig = MoboConfigInstance.get().getGlobal().getDns().getExplicit();
            ArrayList<String> dnsDescriptions = new ArrayList<>(dnsConfig.size());
            String[] dnsPolicies = new String[dnsConfig.size()];
            ArrayList<String> policyKeySet = new ArrayList<>(dnsConfig.keySet());
            // The order follows the map's key set; for example, two entries give a two-element
            // policy array and two HTML descriptions, each a bold display name, a line break and
            // the description text.
            for (int i = 0; i < policyKeySet.size(); i++) {
                DnsProtocolConfig dnsProtocolConfig = dnsConfig.get(policyKeySet.get(i));
                dnsPolicies[i] = policyKeySet.get(i);
                dnsDescriptions.add("<b>" + dnsProtocolConfig.getDisplayName() + "</b><br>" + dnsProtocolConfig.getDescription());
            }

            fragment = new WizardPreferencesFragment(
                    MelvinorPreference.DNS_SAFE_DNS_LEVEL,
                    dnsDescriptions,
                    dnsPolicies,
                    step,
                    SetupWizardDimens.setup_wiz_preferences_text_size);
        }

        // Old views are cleared before each add so that redrawing a preference step does not stack
        // fragments in the container.
        if (fragment != null) {
            preferences.removeAllViews();
            // create fragment transaction
            FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // implement the changes in the Views
            fragmentTransaction.add(preferences.getId(), fragment, null);
            fragmentTransaction.commit();
        }

        // Replaces the listener displayStep installed; here an incomplete result does nothing and
        // has no prerequisite hand-off.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.warn("WIZ: setup button clicked");

                setupWizard.performStep(step, new Callback<Boolean>() {
                    @Override
                    public void callback(Boolean isComplete) {

                        LOGGER.warn("WIZ: performStep: {}", isComplete);
                        if (isComplete) {
                            if (setupWizard.isCompleted()) {
                                setupComplete();
                            } else {
                                displayCurrentStep();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Marks the wizard completed, sends ServiceManager command 111 unless the client is disabled,
     * and then goes to launchMainUI, which can still return early.
     */
    private void setupComplete() {
        LOGGER.warn("WIZ: Setup is complete");

        setupWizard.onWizardCompleted();
        if (!moboSharedPrefs.getBoolean(MelvinorPreference.MMC_CLIENT_DISABLED)) {
            LOGGER.warn("WIZ: starting VPN");
            ServiceManager.sendCommand(this, 111);
        }
        launchMainUI();
    }

    /**
     * Static so that it can be evaluated before any wizard UI exists; with no configured steps it
     * returns false.
     */
    public static boolean shouldShowWizard(final Context context,
                                           ClientControl serviceManagerState,
                                           PreferenceService moboPrefs) {
        boolean shouldShowWizard = false;
        final SetupWizardConfig setupWizardConfig =
                MoboConfigInstance.get().getGlobal().getSetupWizardConfig();

        boolean licenseActive = true;
        if (setupWizardConfig.getSteps().size() > 0) {

            boolean promptWifiSetup =
                    setupWizardConfig.isSetupStep(SetupStepConfig.SetupWizardStepAction.PROMPT_WIFI);
            boolean isSafeWebDisabled = MoboConfigInstance.get().getGlobal().isHideValroVo(),
                    isWifiBondingDisabled = MoboConfigInstance.get().getGlobal().isHideWifiBoost();
            boolean wifiEnabledNow = ConnectivityUtils.isWifiEnabled(context);
            boolean wifiDisabledButIgnored =
                    moboPrefs.getBoolean(MelvinorPreference.SETUP_WIFI_STATE_IGNORED);

            boolean optimizeNeedsOptIn =
                    setupWizardConfig.isOptInRequired() && !moboPrefs.getBoolean(MelvinorPreference.OPTIMIZE_OPTED_IN);

            boolean completed = setupWizardConfig.isWizardCompleted(moboPrefs);
            boolean isVpnPrepared = WifiBoostVpnHandler.isVpnPrepared(context, serviceManagerState);


            boolean promptLicense = setupWizardConfig.isActiveLicenseRequired();
            licenseActive = ChartRenderer.isLicenseActive(moboPrefs, null);

            boolean needsPrereqPhase = SetupWizard.needsPrereqPhase(moboPrefs);

            // Because && binds tighter than ||, this is ((not completed, or VPN not prepared, or
            // Wi-Fi setup pending, or opt-in pending) and license acceptable) or prereq needed;
            // for example, an incomplete wizard that requires an inactive license returns false
            // unless the prereq phase is needed.
            shouldShowWizard = (!completed ||
                    !isVpnPrepared ||
                    (promptWifiSetup &&
                            (!isSafeWebDisabled || !isWifiBondingDisabled) &&
                            !wifiEnabledNow &&
                            !wifiDisabledButIgnored) ||
                    optimizeNeedsOptIn) &&
                    (!promptLicense || licenseActive) ||
                    needsPrereqPhase;
        }

        return shouldShowWizard;
    }

    /**
     * Shared by titles, subtitles and descriptions: template placeholders are resolved first, and
     * the result is then parsed as HTML.
     */
    public Spanned updateDisplayText(String text) {
        return Html.fromHtml(NotificationOverlayManager.resolveTemplate(text,
                VpnSetupWizardActivity.this,
                moboSharedPrefs));
    }

    private void launchMainUI() {
        launchMainUI(false);
    }

    /**
     * With prereqPhase false the main UI may be withheld until prerequisites are done or the VPN
     * is prepared; with true that check is skipped.
     */
    private void launchMainUI(boolean prereqPhase) {
        final boolean vpnActive = WifiBoostVpnHandler.isVpnPrepared(getApplicationContext(),
                serviceManagerState);


        if (!prereqPhase) {
            // The guard is skipped when prerequisites are complete, or when the VPN is active and
            // the number of displayed features is not 1; for example, VPN active with two features
            // displayed launches straight away.
            if (!setupWizard.isPrereqComplete() && !(vpnActive
                    && MoboConfigInstance.get()
                    .getGlobal()
                    .getFeatureUI()
                    .getNumberFeaturesDisplayed() != 1)) {

                // With no prepared VPN, the user is sent back to the PROMPT_VPN step found among
                // the configured steps.
                if (!vpnActive) {
                    final Collection<SetupStepConfig> steps = setupWizard.config.getSteps()
                            .values();

                    for (SetupStepConfig step : steps) {
                        if (SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.equals(step.getStepAction())) {
                            displayStep(step);
                            return;
                        }
                    }
                    // Reached only when no configured step has the PROMPT_VPN action.
                    throw new IllegalStateException("Unable to retrieve PROMPT_VPN SetupStepConfig");
                }

                // VPN active but the guard still holds: nothing is launched and the wizard stays
                // as it is.
                return;
            }
        }

        LOGGER.warn("WIZ6");

        // Set before startActivity so that the check in onResume sees it even if the activity is
        // resumed again before it finishes.
        isMainUILaunched = true;

        final Intent intent = new Intent(this, clientContext.getHandlerClass());
        // The new activity starts in a fresh task with the old task cleared, so the wizard cannot
        // be returned to with back.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (prereqPhase) {
            intent.putExtra("setup_wizard_prereq_done", true);
        } else {
            intent.putExtra(EXTRA_SETUPWIZARD_DONE, true);
        }

        // Passes on the "enable_and_close" extra from the intent that started this activity,
        // defaulting to false.
        if (getIntent() != null) {
            intent.putExtra("enable_and_close",
                    getIntent().getBooleanExtra("enable_and_close",
                            false));
        }

        startActivity(intent);
        finish();
    }
}
