/*
 * Binds the home screen's views from the activity layout once, styles them from the global config,
 * and rebuilds the feature list each time showFeatures runs. showFeatures clears mainLayout and
 * adds one button per requested feature that maps to a view and isn't hidden. It inserts the
 * premium heading before the first non-free feature and appends the description area, filled with
 * trial-phase text or the subscribe section. Config text passes through formatText for
 * placeholders and is then rendered as HTML. dialog and subscriptionEndMillis are read here and by
 * SubscribeDialogListener but never assigned in this class.
 */
package app.welviza.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velledex.cacheengine.app.welviza.SimpleWelviZaActivity;
import com.velledex.cacheengine.widget.WelviZaButton;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.core.ui.settings.listeners.CancelListener;
import app.lifecycle.NotificationOverlayManager;
import app.preferences.PreferenceService;
import app.preferences.SurveyManager;
import app.di.WifiReportUtils;
import app.util.ChartRenderer;
import app.cache.resources.DrawableIds;
import app.cache.resources.ViewIds;
import app.preferences.StringUtils;

import org.slf4j.Logger;

public class WelviZaView {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WelviZaView.class.getSimpleName());

    // Core references
    public final SimpleWelviZaActivity activity;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    public final Handler handler;
    public final GlobalConfig globalConfig;
    public final FeatureUIConfig featureUiConfig;

    // Root layout and containers
    public final View rootView;
    public final ViewGroup mainLayout;

    // Feature buttons
    public final WelviZaButton valroVoButton;
    public final WelviZaButton dataSaverButton;
    public final WelviZaButton safeWebButton;
    public final WelviZaButton wifiBoostButton;

    // Toggle row
    public final View toggleEnabledLayout;
    public final SwitchCompat toggleEnabledSwitch;
    public final TextView toggleEnabledLabel;

    // Description / footer
    public final TextView descriptionText;
    public final View descriptionLayout;
    public final View footerLayout;
    public final TextView footerLabel;

    // Premium / subscription section
    public final View premiumLayout;
    public final View premiumTitleLayout;
    public final TextView premiumTitle;
    public final View premiumTitleDivider;
    public final ImageView premiumIcon;
    public final Button premiumButton;
    public final TextView premiumLabel;

    // State
    public Menu optionsMenu;
    /**
     * Dismissed by SubscribeDialogListener on both subscribe and cancel, so it has to be set
     * before those callbacks fire.
     */
    public Dialog dialog;
    /** Back or outside touch on the premium popup: the same as its secondary button. */
    public final DialogInterface.OnCancelListener dialogCancelListener = new CancelListener(new SubscribeDialogListener(this));
    public boolean pendingFlag = false;
    public boolean premiumFlag;
    /**
     * Epoch milliseconds; updateResubscribeLabel does nothing while this is zero or negative,
     * which is its default.
     */
    public long subscriptionEndMillis;

    // Services
    public final PreferenceService appState;
    public final SurveyManager trialManager;

    /**
     * Must run after the activity's content view is set: every view field comes from findViewById,
     * and the button setup, toolbar and background calls dereference the results at once.
     */
    public WelviZaView(SimpleWelviZaActivity activity, PreferenceService appState, SurveyManager trialManager) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
        this.globalConfig = MoboConfigInstance.get().getGlobal();
        this.featureUiConfig = globalConfig.getFeatureUI();

        // Root + main containers
        rootView = activity.findViewById(ViewIds.root);
        activity.findViewById(ViewIds.main_welviZa_UI);
        mainLayout = activity.findViewById(ViewIds.main_layout);

        // Feature buttons
        valroVoButton = activity.findViewById(ViewIds.secure_wifi_button);
        dataSaverButton = activity.findViewById(ViewIds.data_saver_button);
        safeWebButton = activity.findViewById(ViewIds.safe_web_button);
        wifiBoostButton = activity.findViewById(ViewIds.wifi_boost_button);

        // Toggle layout
        toggleEnabledLayout = activity.findViewById(ViewIds.toggleEnabledLayout);
        toggleEnabledSwitch = activity.findViewById(ViewIds.toggleEnabledSwitch);
        toggleEnabledLabel = activity.findViewById(ViewIds.toggleEnabledLbl);

        // Description / footer
        descriptionText = activity.findViewById(ViewIds.descriptionText);
        descriptionLayout = activity.findViewById(ViewIds.descriptionLayout);
        footerLayout = activity.findViewById(ViewIds.footerLayout);
        footerLabel = activity.findViewById(ViewIds.footerLbl);

        // Premium section
        premiumLayout = activity.findViewById(ViewIds.premiumLayout);
        premiumTitleLayout = activity.findViewById(ViewIds.premiumTitleLayout);
        premiumTitle = activity.findViewById(ViewIds.premiumTitle);
        premiumTitleDivider = activity.findViewById(ViewIds.premiumTitleDivider);
        premiumIcon = activity.findViewById(ViewIds.premiumTextIcon);
        premiumButton = activity.findViewById(ViewIds.premiumButton);
        premiumLabel = activity.findViewById(ViewIds.premiumLabelText);

        // Initialize button images and texts from FeatureUIConfig
        valroVoButton.set(DrawableIds.secure_wifi_on,
                featureUiConfig.getValroVoFeatureUI().getFeatureTitle(), "");
        dataSaverButton.set(DrawableIds.data_saver_on,
                featureUiConfig.getDataDoublerFeatureUI().getFeatureTitle(), "");
        safeWebButton.set(DrawableIds.safe_web_on,
                featureUiConfig.getSafeWebFeatureUI().getFeatureTitle(), "");
        wifiBoostButton.set(DrawableIds.dbltap_on,
                featureUiConfig.getWifiBoostFeatureUI().getFeatureTitle(), "");

        this.appState = appState;
        this.trialManager = trialManager;

        // The toolbar becomes the action bar first, so getSupportActionBar returns it on the next
        // line; the up arrow is then turned off.
        activity.setSupportActionBar(activity.findViewById(ViewIds.toolbar));
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException on
        // anything else, which would abort construction.
        rootView.setBackgroundColor(Color.parseColor(
                MoboConfigInstance.get().getGlobal().getBrandingConfig().getHomeBackgroundColorHex()));
    }

    // ---------------------------------------------------------------------
    // Text helpers
    // ---------------------------------------------------------------------

    public String formatText(String text) {
        // Stat placeholders are replaced first, and that result is then resolved as a template
        // against the context and app state.
        String replaced = WifiReportUtils.replaceStatPlaceholders(text);
        return NotificationOverlayManager.resolveTemplate(replaced, getContext(), appState);
    }

    public Context getContext() {
        // Returns the application context, used here for resource and package-name lookups.
        return activity.getApplicationContext();
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    // ---------------------------------------------------------------------
    // Feature mapping
    // ---------------------------------------------------------------------

    public WelviZaButton getFeatureButton(String feature, boolean hideValroVo,
                                             boolean hideWifiBoost, boolean hideDataSaver,
                                             boolean hideSafeWeb) throws NotFoundException {
        // UIFeature ordinals: secure wifi, data saver, safe web, wifi boost
        switch (UIFeature.getUIFeatureFromString(feature).ordinal()) {
            // Each ordinal returns its button only when that feature's hide flag is false; a
            // hidden feature breaks out of the switch to the exception below.
            case 0:
                if (!hideValroVo) return valroVoButton;
                break;
            case 1:
                if (!hideDataSaver) return dataSaverButton;
                break;
            case 2:
                if (!hideSafeWeb) return safeWebButton;
                break;
            case 3:
                if (!hideWifiBoost) return wifiBoostButton;
                break;
            default:
                break;
        }
        // Reached for hidden features and for any ordinal past 3; showFeatures catches this and
        // skips that entry.
        throw new NotFoundException("No view for feature " + feature);
    }

    public boolean shouldShowPremiumDivider() {
        // False when there is no billing config. showFeatures ORs this with the premium offer, so
        // the heading can appear even when no offer applies.
        return globalConfig.getBillingConfig() != null
                && !globalConfig.getBillingConfig().isHidePremiumDividerAfterPurchase();
    }

    public void setDescriptionVisible(boolean visible) {
        // Both the container and the text change together; updatePremiumSection also sets
        // descriptionLayout, so whichever call comes last decides its visibility.
        descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        descriptionText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFooterText(final String message) {
        // findViewById can yield null, so the update is skipped rather than failing on a missing
        // view.
        if (activity != null && footerLayout != null && footerLabel != null) {
            // Posted to the UI thread so callers on any thread can set the footer.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty message hides the footer row, but the label text is still replaced.
                    footerLayout.setVisibility(StringUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
                    footerLabel.setText(Html.fromHtml(message));
                }
            });
        }
    }

    public void setPremiumDividerVisible(boolean visible) {
        // Hides or shows only the heading container that holds the premium title and its divider
        // line.
        premiumTitleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void updatePremiumSection(boolean visible) {
        // With false this only hides the description and premium areas; all styling below runs
        // only when showing them.
        descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        premiumLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            BillingConfig billingConfig = globalConfig.getBillingConfig();
            BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

            // Computed once and used for three choices: button text, label text and whether the
            // icon is forced hidden.
            boolean isResubscribe = ChartRenderer.shouldResubscribe(appState);

            int textColor = Color.parseColor(billingConfig.getHomePageButtonLabelColorHex());
            premiumLabel.setTextColor(textColor);

            if (isResubscribe) {
                String resubButtonText = formatText(billingConfig.getResubscribeButtonText());
                premiumButton.setText(Html.fromHtml(resubButtonText));
            } else {
                String subscribeButtonText = formatText(billingConfig.getSubscribeButtonText());
                premiumButton.setText(Html.fromHtml(subscribeButtonText));
            }

            // In the resubscribe branch the label keeps its previous text when
            // subscriptionEndMillis is not positive, since updateResubscribeLabel returns early.
            if (isResubscribe) {
                updateResubscribeLabel();
            } else {
                String labelText = formatText(billingConfig.getHomePageButtonLabelText());
                premiumLabel.setText(Html.fromHtml(labelText));
            }

            // Non-empty billing overrides win over the branding defaults, for the background here
            // and for the text color below.
            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonColorHexOverride())) {
                int buttonColor = Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride());
                premiumButton.setBackgroundColor(buttonColor);
            } else {
                int buttonColor = Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex());
                premiumButton.setBackgroundColor(buttonColor);
            }

            if (!StringUtils.isEmpty(billingConfig.getSubscribeButtonTextColorHexOverride())) {
                int textButtonColor = Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride());
                premiumButton.setTextColor(textButtonColor);
            } else {
                int textButtonColor = Color.parseColor(brandingConfig.getButtonEnabledTextColorHex());
                premiumButton.setTextColor(textButtonColor);
            }

            // The icon is hidden whenever resubscribing, regardless of the config flag.
            if (billingConfig.isHideHomePageTextIcon() || isResubscribe) {
                setPremiumIconVisible(false);
            } else {
                String iconResourceName = billingConfig.getHomePageIconResourceName();
                // An empty resource name leaves the icon's visibility as an earlier call left it.
                if (!iconResourceName.isEmpty()) {
                    int resId = getContext().getResources().getIdentifier(iconResourceName, "drawable",
                            getContext().getPackageName());
                    // getIdentifier returns 0 when no drawable has that name, so the icon is
                    // hidden rather than set to an invalid resource.
                    if (resId == 0) {
                        setPremiumIconVisible(false);
                    } else {
                        setPremiumIconVisible(true);
                        premiumIcon.setImageResource(resId);
                    }
                }
            }
        }
    }

    public void setPremiumIconVisible(boolean visible) {
        premiumIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void updateResubscribeLabel() {
        if (subscriptionEndMillis <= 0) return;

        long currentMillis = System.currentTimeMillis();
        // Whole days, truncated. Example: an end 3.5 days ahead gives 302,400,000 / 86,400,000 =
        // 3. Because of Math.abs, an end 3.5 days in the past also gives 3.
        long daysRemaining = (int) (Math.abs(subscriptionEndMillis - currentMillis) / 86400000L);

        // The config text is a String.format pattern that receives the day count as a long;
        // formatText then resolves any remaining placeholders.
        String labelTextWithDays = formatText(String.format(
                globalConfig.getBillingConfig().getHomePageResubscribeButtonLabelText(), daysRemaining));
        premiumLabel.setText(Html.fromHtml(labelTextWithDays));
    }

    // ---------------------------------------------------------------------
    // Main driver
    // ---------------------------------------------------------------------

    public void showFeatures(String[] requestedFeatures, boolean hideValroVo,
                             boolean hideWifiBoost, boolean hideDataSaver, boolean hideSafeWeb) {
        // Detaches every child from an earlier call (buttons, dividers, premium heading,
        // description layout), so they can be added again without already having a parent.
        mainLayout.removeAllViews();

        // A premium offer applies only when billing is available and the app state is eligible for
        // it.
        boolean premium = ChartRenderer.isBillingAvailable() && ChartRenderer.isPremiumOfferEligible(appState);
        ChartRenderer.shouldResubscribe(appState);
        // The heading stays hidden unless the loop below meets a non-free feature.
        setPremiumDividerVisible(false);

        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();

        // Cleared once the heading is added, so exactly one heading appears, before the first
        // non-free feature. Example: requested {secure wifi, safe web, wifi boost} with only
        // secure wifi free adds secure wifi, the heading, safe web, a divider, then wifi boost.
        boolean showDividerBeforeNextPremium = premium || shouldShowPremiumDivider();
        boolean isFirst = true;

        for (int i = 0; i < requestedFeatures.length; i++) {
            try {
                // The exception is thrown before anything is added for this entry, so a skipped
                // feature leaves no stray divider and isFirst keeps its value.
                WelviZaButton button = getFeatureButton(requestedFeatures[i], hideValroVo,
                        hideWifiBoost, hideDataSaver, hideSafeWeb);

                boolean isPremiumFeature = false;
                // Only checked while the heading is still pending; after that, later non-free
                // features are laid out as ordinary ones.
                if (showDividerBeforeNextPremium) {
                    UIFeature enumFeature = UIFeature.getUIFeatureFromString(requestedFeatures[i]);
                    isPremiumFeature = !ChartRenderer.getFreeFeatures().contains(enumFeature);
                }

                if (isPremiumFeature) {
                    setPremiumDividerVisible(true);
                    showDividerBeforeNextPremium = false;
                    String dividerTitle = formatText(billingConfig.getPremiumFeaturesDividerTitle());
                    premiumTitle.setText(Html.fromHtml(dividerTitle));
                    int dividerColor = Color.parseColor(brandingConfig.getButtonDisabledBackgroundColorHex());
                    premiumTitleDivider.setBackgroundColor(dividerColor);
                    mainLayout.addView(premiumTitleLayout);
                }

                // No divider goes before the first button or straight after the premium heading,
                // which already separates them.
                if (!isFirst && !isPremiumFeature) {
                    mainLayout.addView(activity.getDivider());
                }

                mainLayout.addView(button);
                isFirst = false;
            } catch (NotFoundException e) {
                // Unknown or hidden feature, skip showing it
            }
        }

        TrialPhaseConfig phase = trialManager.getCurrentPhase();

        // Both areas are reset first; an active trial phase then takes priority over the premium
        // offer, and if neither applies both stay hidden.
        setDescriptionVisible(false);
        updatePremiumSection(false);

        if (trialManager.isTrialEnabled() && phase != null) {
            // An empty phase description hides the area, though the text is still set.
            setDescriptionVisible(!phase.getDescriptionText().isEmpty());
            String description = formatText(phase.getDescriptionText());
            descriptionText.setText(Html.fromHtml(description));
        } else if (premium) {
            updatePremiumSection(true);
        }

        // Always the last child, even when hidden, so the layout order is stable across calls.
        mainLayout.addView(descriptionLayout);
    }

    // ---------------------------------------------------------------------
    // Toggle
    // ---------------------------------------------------------------------

    public void setToggleEnabled(boolean checked, String labelText,
                                 CompoundButton.OnCheckedChangeListener listener) {
        // setSwitchPadding takes pixels.
        toggleEnabledSwitch.setSwitchPadding(40);
        // The old listener is detached before setChecked so this programmatic change does not fire
        // it; the new listener is attached only after the state is set.
        toggleEnabledSwitch.setOnCheckedChangeListener(null);
        toggleEnabledSwitch.setChecked(checked);
        toggleEnabledSwitch.setOnCheckedChangeListener(listener);
        toggleEnabledLabel.setText(Html.fromHtml(labelText));
    }
}
