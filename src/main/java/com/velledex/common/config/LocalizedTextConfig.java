/*
 * Resolves customizable UI text for the device locale from per-language maps, falling back to
 * built-in defaults held on the CustomizableStrings enum. The static get() asks the shared config
 * instance for its LocalizedTextConfig, whose private getString picks a language map (exact
 * language+country code, then any map with the same two-letter language, then defaultLanguage) and
 * maps the text id to a replacement. When no map yields a replacement the id itself comes back,
 * and get() then substitutes the enum default for that id if one exists. validate() checks
 * defaultLanguage and, when more than one language is configured, compares the key sets of the
 * language maps. Placeholder tokens such as %%APPNAME%% or %s pass through untouched here.
 */
package com.velledex.common.config;

import app.preferences.Assertions;
import app.preferences.StringUtils;
import app.util.ChartRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocalizedTextConfig implements MoboConfigBase {

    /**
     * Language+country code with no separator, e.g. "en" + "US" gives "enUS". getString retries
     * with it when the device locale has no map, and validate() requires it to be at least four
     * characters with a known ISO language and country.
     */
    private String defaultLanguage = Locale.ENGLISH.getLanguage() + Locale.US.getCountry();
    /**
     * Outer key is a language+country code in the same "enUS" form. The inner map sends a text id
     * either to another CustomizableStrings name, which is resolved again through get(), or to
     * literal text. It starts empty, so every lookup falls back to the enum defaults.
     * setTextByLanguage stores the given map itself, not a copy.
     */
    private Map<String, Map<String, String>> textByLanguage = new HashMap<>();

    /**
     * (this enum defines default text values that can be customized)
     */
    public enum CustomizableStrings {
        // Start - Generic
        appName,

        // Deprecated SetupWizard strings
        @Deprecated setupWizardMdnConsentTitle("<b>Help Secure and Enhance Your Wi-Fi Data<b>"),
        @Deprecated setupWizardMdnConsentSubtitle("<b>%%APPNAME%%</b> uses a SmartVPN&reg; that helps to secure and enhance your data on Wi-Fi networks." +
                "<br><br><b>Consent required: </b>To establish and maintain the subscription status, this application will securely sync your %%PARTNER%% phone number with your account."),
        @Deprecated setupWizardMdnConsentDescription(""),
        @Deprecated setupWizardMdnConsentButtonText("<b>I Agree</b>"),

        setupWizardConsentTitle("<b>Help Secure and Enhance Your Wi-Fi Data<b>"),
        setupWizardConsentSubtitle("<b>%%APPNAME%%</b> uses a SmartVPN&reg; that helps to secure and enhance your data on Wi-Fi networks." +
                "<br><br><b>Consent required: </b>To establish and maintain the subscription status, this application will securely sync your %%PARTNER%% phone number with your account." +
                "<br><br><b>Please Allow Notifications</b> when prompted to be informed when important status changes and block events occur."),
        setupWizardConsentDescription(""),
        setupWizardConsentButtonText("<b>I Agree</b>"),

        vpnSetupWizardTitle("Welcome to %%APPNAME%%"),
        vpnSetupWizardSubTitle("<b>%%APPNAME%%</b> uses a SmartVPN&trade; to ensure cellular and Wi-Fi are always seamless, fast and secure."),
        vpnSetupWizardDescription("<br>By tapping the <b>‘I Agree, Enable VPN’</b> button you acknowledge you have reviewed and agree to the <a href='%%termsAndConditions%%'>Terms and Conditions and Privacy Policy</a>, " +
                "which may include anonymously sharing information with us about the installed apps & websites you use, and their data usage, for the sole purpose of improving our service."),
        vpnSetupWizardButtonText("<b>I Agree, Enable VPN</b>"),

        setupWizBondTitle("Wi-Fi Bonding Policy"),
        setupWizBondSubTitle("Select how much cellular data will be used to Boost Wi-fi.  Don't worry you can change this at anytime"),
        setupWizBondButtonText("<b>Okay</b>"),
        setupWizBondDescriptionText("Warning cellular data usage charge may apply"),


        dnsSetupWizardTitle,
        dnsSetupWizardButtonText,

        welcomeSetupWizardTitle,
        welcomeSetupWizardSubTitle,
        welcomeSetupWizardDescription,
        welcomeSetupWizardButtonText,

        setupWizardCancelMessage("To opt-out of the trial, tap \"opt out\" below and uninstall the %%APPNAME%% app."),

        notifCaptiveportalTitle("%s has no internet access."),
        notifCaptiveportalBody("Stay on Wi-Fi or switch to cellular?"),
        notifCaptiveportalPositiveAction("Use cellular"),
        notifCaptiveportalNegativeAction("Use Wi-Fi"),

        premiumFeaturesDividerTitle,
        homePageButtonLabelText,
        subscribeTitleText,
        subscribeMessageText,
        subscribeButtonText, //(aka Subscribe Button)
        confirmSubscriptionButtonText,
        resubscribeButtonText,
        homePageResubscribeButtonLabelText,
        subscribePremiumFeaturesTitle,
        subscribePremiumFeaturesContent,
        unsubscribeButtonText("End Security"),
        unsubscribeCancelButtonText("Keep Security"),
        unsubscribeTitleText,
        unsubscribeMessageText,

        // %%%%%%%%%%%%%%%%%%%%%
        permissionReadPhoneNotifTitle("Permission required to stay protected!"),
        permissionReadPhoneNotifBody("A secure account sync update is required to keep Wi-Fi data protection active. " +
                "Tap here to start!"),

        // %%%%%%%%%%%%%%%%%%%%%
        // READ_PHONE_STATE
        // %%%%%%%%%%%%%%%%%%%%%
        permissionReadPhoneDialogTitle,
        permissionReadPhoneDialogBody,

        // %%%%%%%%%%%%%%%%%%%%%
        // stats data
        // %%%%%%%%%%%%%%%%%%%%%
        valroVoStatsDataLabel("Data"),
        valroVoStatsWebsitesLabel("Websites"),
        valroVoStatsAppsLabel("Apps"),
        statsSecureToolTipText,
        statsBondToolTipText("An Enhanced Session is when the %%CARRIER%% network was used to improve Wi-Fi."),
        statsBondToolTipCarrierUnavailable("An Enhanced Session is when the cellular network was used to improve Wi-Fi."),

        // %%%%%%%%%%%%%%%%%%%%%
        // FAQ
        // %%%%%%%%%%%%%%%%%%%%%
        faqTitle("FAQ"),

        // %%%%%%%%%%%%%%%%%%%%%
        // CUSTOMER SUPPORT
        // %%%%%%%%%%%%%%%%%%%%%
        supportTitleOverride("Online documentation"),

        websiteTitleOverride("%%APPNAME%% website"),

        // %%%%%%%%%%%%%%%%%%%%%
        // subscriptionManager
        // %%%%%%%%%%%%%%%%%%%%%
        itunesRestoreSuccessfulAlertTitle("Your purchase for %%APPNAME%% has been restored."),
        itunesRestoreFailedAlertTitle("No purchase found for %%APPNAME%%."),

        // %%%%%%%%%%%%%%%%%%%%%
        // Modes
        // %%%%%%%%%%%%%%%%%%%%%
        enabledButtonText("ON - tap to disable"),
        disabledButtonText("OFF - tap to enable"),

        statusSecuredAndBoostedWifi("<b>VPN:</b> Protecting & Enhancing %%CONNNAME%%"),
        statusSecuredWifi("<b>VPN:</b> Protecting %%CONNNAME%%"),
        statusBoostedWifi("%%SSID%% is Boosted"),
        statusProtectedWifi("Protecting on %%SSID%%"),
        statusNotSecuredOrBoostedWifi("%%SSID%% not Secured or Boosted"),
        statusSecuredAndBoostedWifiInactive("Secure and Bond are inactive when you're not connected to Wi-Fi"),
        statusSecuredWifiInactive("Secure is inactive when you're not connected to Wi-Fi"),
        statusBoostedWifiInactive("Bond is inactive when you're not connected to Wi-Fi"),

        statusOptimizedAndProtectedCellular("%%CARRIER%% is Optimized and Protected"),
        statusOptimizedCellular("%%CARRIER%% is Optimized"),
        statusProtectedCellular("%%CARRIER%% is Protected"),
        statusNoNetworkConnection("No network connection"),
        statusOptimizedInactive("Optimize is inactive when you're connected to Wi-Fi"),
        statusNotOptimizedOrProtectedCellular("%%CARRIER%% is not Optimized or Protected"),

        statusNotRunning("%%APPNAME%% services not currently running"),


        // Secure Feature Strings
        secureFeatureTitle("SECURE"),
        secureFeatureName("Secure"),
        secureFeatureDescription("Secure Wi-Fi protects your data privacy when using Wi-Fi by automatically encrypting unsecured content and ensuring your connection is safe."),
        securePreferenceListing("Protect secure Wi-Fi"),
        secureHomeDesc("%s Wi-Fi sessions secured in the last 30 days"),
        joinedUnsecuredNetwork("You've joined a Wi-Fi network that is not secure. Your browsing activities and the information you enter may be viewable to others. %%APPNAME%% recommends you secure the connection."),
        wifiSessionsProtected("Wi-Fi sessions protected"),
        wifiProtected("protected"),
        wifiNetworksToSecure("Wi-Fi networks to secure"),

        // \Secure Feature Strings

        // Optimize Feature Strings
        optimizeFeatureTitle("OPTIMIZE"),
        optimizeFeatureName("Optimize"),
        optimizeFeatureDescription("Optimize enhances most streaming video services for your device to reduce stalls, buffering and interruptions. With Optimize you can watch more video while using less data."),
        optimizeHomeDesc("%s saved in the last 30 days"),
        // \Optimize Feature Strings

        // Block Feature Strings
        blockFeatureTitle("BLOCK"),
        blockFeatureName("Block"),
        blockFeatureDescription,
        protectionLevelLabel("Protection Level"),
        protectionLevelValuePrefix(""),
        categoriesDialogTitle("Blocked Categories"),
        internetSecurityLabel("Internet Security"),
        blockHomeDesc("%s requests scanned in the last 30 days"),
        blockHomeDesc2("%s requests blocked in the last 30 days"),
        itemsScannedSuffix("requests scanned"),
        itemsBlockedSuffix("requests blocked"),

        // DNS Strings
        dnsPrivateName,
        dnsPrivateDesc,
        dnsProtectedName,
        dnsProtectedDesc,
        dnsFamilyName,
        dnsFamilyDesc,
        // DNS Strings

        //\Block Feature Strings

        // Bond Feature Strings
        bondFeatureTitle("BOND"),
        bondFeatureName("Bond"),
        bondFeatureDescription("Wi-Fi Bonding improves your data experience by augmenting poor performing Wi-Fi with Cellular data, creating seamless handoffs and eliminating Wi-Fi dead zones."),
        // \Bond Feature Strings
        bondHomeDesc("%s Wi-Fi sessions boosted by cellular in the last 30 days"),

        // SmartWiFi Strings
        bondPreferenceListing("Cellular usage policy"),
        bondPreferenceTitle("Cellular Usage Policy"),

        bondConservativeTitle("Conservative"),
        bondConservativeText("Use cellular only when Wi-Fi is bad"),

        bondModerateTitle("Moderate"),
        bondModerateText("Use cellular when Wi-Fi is bad or slow"),

        bondAggresiveTitle("Aggressive"),
        bondAggresiveText("Use Wi-Fi and cellular equally"),

        bondSessionsBoostedShort("Wi-Fi sessions boosted"),
        bondBoostedByCellular("boosted by cellular"),
        // \SmartWiFi Strings


        // swf status strings
        swfStatusDisabled("<b>VPN:</b> Enable to restore protection."),
        swfStatusDisabledServiceInaccessible("<b>VPN:</b> Service inaccessible."),
        swfStatusInactiveNeedPurchase("<b>VPN:</b> Purchase to enable."),
        swfStatusInactive("<b>VPN</b> Inactive"),
        swfStatusInactiveAlreadySecure("<b>VPN:</b> Network already secure."),
        swfStatusInactiveRequiresCPLogin("<b>VPN:</b> Wi-Fi requires login."),
        swfStatusInactiveDisabledByUser("<b>VPN:</b> Disabled by user for current Wi-Fi."),
        swfStatusDisabledOtherVPNOn("<b>VPN:</b> Disabled while another VPN is active"),
        swfStatusDisabledHotspotOn("<b>VPN:</b> Disabled while Hotspot is on"),
        swfStatusDisabledCellularOn("<b>VPN:</b> Inactive when not connected to Wi-Fi"),
        swfStatusNotConnected("<b>VPN:</b> Inactive when not connected to Wi-Fi"),
        // \swf status strings


        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        // Notifications
        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        notifBlockedTitle,
        notifBlockedText,

        tapToProtectWifi("You've joined %s. Tap here to protect your activity."),

        notifBondActiveTitle("Poor Wi-Fi data connection detected!"),
        notifBondActiveText("Cellular data may be used to keep you connected.\nTap here to learn more."),

        notifServicePlanTitle,
        notifServicePlanText,

        notifSubscribedText,

        notifWelcomeTitle,
        notifWelcomeText,

        notificationVpnDisabledTitle("Connected to %%CONNNAME%%"),
        notificationVpnReenableText("Tap here to enable %%APPNAME%% for %%CONNNAME%%"),
        notificationRunningBackground("%%APPNAME%% data services enabled for %%CONNNAME%%."),
        notificationRunningWifiBoosted("%%CONNNAME%% is now BOOSTED by cellular."),
        notificationRunningWifiSecured("%%CONNNAME%% is now SECURED by %%APPNAME%%."),
        notificationRunningWifiSecuredAndBoosted("%%CONNNAME%% is now SECURED and BOOSTED by %%APPNAME%%."),
        notificationRunningWifiProtected("%%CONNNAME%% is now PROTECTED by %%APPNAME%%."),
        notificationRunningCellOptimized("%%CONNNAME%% is now OPTIMIZED by %%APPNAME%%."),
        notificationRunningCellProtected("%%CONNNAME%% is now PROTECTED by %%APPNAME%%."),

        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        // SETTINGS - Top header
        // %%%%%%%%%%%%%%%%%%%%%%%%%%

        optionAutoSecureNetworksHeader("Auto Enable VPN"),
        // \SETTINGS - Top header

        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        // SETTINGS - VPN EXTENSIONS
        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        optionAutoSecureNetworksDesc("Automatically enable VPN when connecting to Wi-Fi"),
        optionShareWiFiData("Share Wi-Fi Data Analytics"),
        // \SETTINGS - VPN EXTENSIONS


        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        // SETTINGS - BONDING EXTENSIONS
        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        optionWiFiBondingHeader("Enhanced Wi-Fi"),
        optionWiFiBondingDesc("Improve poor performing Wi-Fi network data"),
        // \SETTINGS - BONDING EXTENSIONS

        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        // MONETIZATION
        // %%%%%%%%%%%%%%%%%%%%%%%%%%
        productLoadingTimedOutTitle("%%APPNAME%%"),
        productLoadingTimedOutBody("Unable to retrieve %%APPNAME%% products. Please try again later."),
        productLoadingTimedOutButton("OK"),

        manageSubscriptionSectionTitle("Manage subscription"),
        manageSubscriptionSectionText("Included as part of your service plan"),

        manageSubscriptionSectionOverrideText(""),


        // *** Auto Enable VPN shift warning
        disableVpnDialogTitle("Disable Auto-secure?"),
        disableVpnDialogText("This disables automatic protection of your Wi-Fi connections.\nProtection must be manually enabled using the switch at the top."),
        disableVpnDialogConfirm("Yes"),
        disableVpnDialogCancel("Cancel"),


        // *** Bond shift warning
        disableBondDialogTitle("Disable Wi-Fi Bonding?"),
        disableBondDialogText("Wi-Fi Bonding reduces data disruptions on Wi-Fi networks so apps, " +
                "browsing and video work seamlessly, even when Wi-Fi coverage is poor.\n\n" +
                "Disabling it will discontinue the use of cellular data while on Wi-Fi.\n\n" +
                "Are you sure you want to disable?"),
        disableBondDialogConfirm("Yes"),
        disableBondDialogCancel("Cancel"),

        // *** Dialog that shows if cellular prereq check fails
        prereqCheckFailedDialogTitle("Authentication failed"),
        prereqCheckFailedDialogMessage,
        prereqCheckFailedDialogCancelBtnText("Not now"),
        prereqCheckFailedDialogRetryBtnText("Try again"),

        // *** Settings needed to display CheckSubscriptionActivity UI for
        //     subscribers of business plans
        checkSubscriptionText("<html><body>" +
                "<h2 style=\"font-family: -apple-system, Roboto; font-size: 20; font-weight: 600;\">%%APPNAME%%</h2>" +
                "<p style=\"font-family: -apple-system, Roboto; font-size: 17;\">Available to business customers.</p>" +
                "</body></html>"
        ),
        checkSubscriptionButton("Check Subscription"),

        // *** Alert Dialogs for restorePurchasesActivity
        restorePurchasesFailedTitle("No License/Purchase Found"),
        restorePurchasesFailedBody("If cellular is not enabled, please enable that and try checking for subscription again."),
        restoreInAppPurchaseFailedTitle("No purchase found for %%APPNAME%%"),
        restoreInAppPurchaseFailedBody(""),
        restoreFailedButton("OK"),

        // *** Temporary Provider Error - close the app
        providerTempErrorDialogTitle("Temporarily unavailable"),
        providerTempErrorDialogTitleBody("Sorry, something went wrong. Please close the app, connect to the cellular network, and try again."),
        providerTempErrorDialogButton("Close"),

        // *** Package Retirement Dialogs
        retirementNotificationTitle("Update Required!"),
        retirementNotificationBody("Download the enhanced Acme Secure Wi-Fi app to continue to help protect your data"),
        retirementDialogTitle("<b>Upgrade Required!</b>"),
        retirementDialogBody(""),
        retirementDialogBtn("<b>OK</b>"),
        retirementDialogUpgradeBtn("<b>UPGRADE!</b>"),

        ; // ***************************************** IMPORTANT:  NO STRINGS BEYOND THIS POINT!


        /**
         * Text that get() returns when no language map supplies one. Constants declared without an
         * argument keep this empty string, so hasValue() reports false for them unless a map
         * overrides them.
         */
        private String _default = "";

        CustomizableStrings() {
        }

        /**
         * Default text for constants declared with an argument; setDefault may replace it later.
         */
        CustomizableStrings(String defaultValue) {
            _default = defaultValue;
        }

        public String getDefault() {
            return _default;
        }


        /**
         * Enum constants are single shared instances, so a change here alters the fallback for
         * every caller in the process until it is set again. It does not touch the language maps.
         */
        public void setDefault(String defaultValue) {
            _default = defaultValue;
        }

    }

    /**
     * Returns null only for a null id; otherwise it returns the text resolved for the current
     * device locale. getString signals "not found" by returning the id unchanged, which is why the
     * equality test below decides whether to fall back. Example: "faqTitle" with no map entry
     * comes back as "faqTitle", so the enum default "FAQ" is used. A string that is not a constant
     * name, such as a literal title, makes valueOf throw and is returned as is.
     */
    public static String get(String textId) {
        if (textId == null) return null;
        String val = MoboConfigInstance.get().getLocalizedText().getString(textId);
        if (val.equals(textId)) { //if value not found, check to see if there's a customizable string with a default value
            try {
                CustomizableStrings defVal = CustomizableStrings.valueOf(textId);
                val = defVal.getDefault();
            } catch (Exception e) {
                // ignore
            }
        }
        return val;
    }

    /**
     * Concatenates without a separator, e.g. a French-Canadian default locale yields "frCA". A
     * locale with no country yields just the language, e.g. "fr", which never matches a
     * four-character key exactly but can still match by its first two letters.
     */
    private static String getCurrentLanguageAndCountryCode() {
        return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
    }

    /**
     * An exact key match wins; otherwise the first stored key sharing the two-letter language
     * prefix is used, e.g. "frCA" falls back to a "frFR" map. With several keys sharing the
     * prefix, which one is taken depends on the map's iteration order. Returns null when no
     * language matches. Both the requested code and every stored key need at least two characters,
     * or substring throws.
     */
    private Map<String, String> getLanguageMap(String languageCountryCode) {
        if (textByLanguage.containsKey(languageCountryCode)) {
            return textByLanguage.get(languageCountryCode);
        }

        String shortLanguageCode = languageCountryCode.substring(0, 2);
        for (String key : textByLanguage.keySet()) {
            String shortKey = key.substring(0, 2);
            if (shortLanguageCode.equals(shortKey)) {
                return textByLanguage.get(key);
            }
        }

        return null;
    }
    /**
     * Reads the device locale at call time, so a locale change takes effect on the next lookup
     * without reloading the config.
     */
    private String getString(String textId) {
        return getString(getCurrentLanguageAndCountryCode(), textId);
    }

    /**
     * True under the same exact-then-two-letter-prefix rule as getLanguageMap, so "frCA" counts as
     * present when only "frFR" is stored.
     */
    private boolean hasLanguage(String languageCountryCode) {
        return getLanguageMap(languageCountryCode) != null;
    }

    /**
     * True only when the id resolves to non-empty text that differs from the id, meaning a map
     * entry or a non-empty enum default supplied it. Example: "dnsPrivateName" with no map entry
     * resolves to its empty default, so this returns false; "faqTitle" resolves to "FAQ" and
     * returns true.
     */
    public static boolean hasValue(String textId) {
        String text = get(textId);
        return !StringUtils.isEmpty(text) && !text.equals(textId);
    }

    /**
     * Reads characters 2 and 3 as the country and requires an exact, case-sensitive match in
     * Locale.getISOCountries(), whose entries are upper-case two-letter codes. So "enUS" passes,
     * while "enus" and "en_US" fail. Anything past the fourth character is ignored.
     */
    private static boolean isValidCountry(String languageCountryCode) {
        if (languageCountryCode == null || languageCountryCode.length() < 4) {
            return false;
        }

        String code = languageCountryCode.substring(2, 4);
        String[] supportedCountries = Locale.getISOCountries();
        for (String country : supportedCountries) {
            if (code.equals(country)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first two characters must match an entry in Locale.getISOLanguages(), whose entries are
     * lower-case two-letter codes, so "enUS" passes and "ENUS" fails.
     */
    private static boolean isValidLanguage(String languageCountryCode) {
        if (languageCountryCode == null || languageCountryCode.length() < 2) {
            return false;
        }

        String code = languageCountryCode.substring(0, 2);
        String[] supportedLanguages = Locale.getISOLanguages();
        for (String lang : supportedLanguages) {
            if (code.equals(lang)) {
                return true;
            }
        }
        return false;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Returns the live map, so changes made through it affect later lookups and validate() calls.
     */
    public Map<String, Map<String, String>> getTextByLanguage() {
        return textByLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public void setTextByLanguage(Map<String, Map<String, String>> textByLanguage) {
        this.textByLanguage = textByLanguage;
    }

    /**
     * Call this after the maps are loaded and before lookups rely on them. An empty or short
     * defaultLanguage raises IllegalStateException; an unknown language or country raises
     * IllegalArgumentException.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        if (StringUtils.isEmpty(defaultLanguage) || defaultLanguage.length() < 4) {
            throw new IllegalStateException("defaultLanguage cannot be empty. Must define language (2 chars) followed by county (2 chars)");
        }
        if (!isValidLanguage(defaultLanguage)) {
            throw new IllegalArgumentException("default language not supported: " + defaultLanguage);
        }

        if (!isValidCountry(defaultLanguage)) {
            throw new IllegalArgumentException("default country not supported: " + defaultLanguage);
        }

        //validation here is only for configs defining more than one language
        if (textByLanguage.size() > 1) {
            // A single configured language is not checked here, so its code and keys may be any
            // strings. The codes are copied into a list so that pairs can be addressed by index.
            ArrayList<String> languageCodeList = new ArrayList<>(textByLanguage.keySet());
            for (String languageCode : languageCodeList) {
                if (!isValidLanguage(languageCode)) {
                    throw new IllegalArgumentException("language not supported: " + languageCode);
                }

                if (!isValidCountry(languageCode)) {
                    throw new IllegalArgumentException("country not supported: " + languageCode);
                }
            }

            //verify each language map defines the same keys (names)
            for (int i = 0; i < languageCodeList.size() - 1; i++) {
                // Compares each map with every later one, so n languages need n(n-1)/2
                // comparisons; e.g. three languages give three.
                Set<String> currentKeys = textByLanguage.get(languageCodeList.get(i)).keySet();
                for (int j = i + 1; j < languageCodeList.size(); j++) {
                    Set<String> keys = textByLanguage.get(languageCodeList.get(j)).keySet();
                    // When ChartRenderer.isSizeCheckEnabled() is true, only the key counts must
                    // agree; otherwise the two key sets must be equal.
                    if (ChartRenderer.isSizeCheckEnabled() ? (currentKeys.size() != keys.size()) : (!currentKeys.equals(keys))) {
                        throw new IllegalStateException("All localize languages must define the same textId keys. There is a difference between '" + languageCodeList.get(i) + "' and '" + languageCodeList.get(j));
                    }
                }

                // Only maps before the last one in the list reach this check; in set-equality mode
                // the last map's keys equal theirs anyway. Each key must name a
                // CustomizableStrings constant. valueOf throws IllegalArgumentException for any
                // other string, and that is rethrown as IllegalStateException naming the key.
                if (Assertions.DEBUG) {
                    for (String textId : currentKeys) {
                        try {
                            CustomizableStrings test = CustomizableStrings.valueOf(textId);
                            Assertions.checkCondition(test != null);
                        } catch (IllegalArgumentException e) {
                            throw new IllegalStateException("Unknown localized string: " + textId);
                        }
                    }
                }
            }
        }
    }

    /**
     * The guard throws only when the requested code is empty or under four characters and
     * defaultLanguage is also empty. With no map for the code, the lookup repeats once with
     * defaultLanguage. The equals test stops that repetition when the default itself has no map,
     * and the id is then returned unchanged. Example: device "deDE", a map only for "enUS",
     * default "enUS": the first call finds nothing and the second uses the enUS map.
     */
    private String getString(String languageCountryCode, String textId) {
        if ((StringUtils.isEmpty(languageCountryCode) || languageCountryCode.length() < 4) && StringUtils.isEmpty(defaultLanguage)) {
            throw new IllegalArgumentException("languageCountryCode must define a language (2 chars) concatenated with country (2 chars): " + languageCountryCode);
        }

        Map<String, String> languageMap = getLanguageMap(languageCountryCode);
        if (languageMap == null) {
            if (!languageCountryCode.equals(defaultLanguage)) {
                //return string text for the default language
                return getString(defaultLanguage, textId);
            }
        } else {
            // A map entry replaces the id. If the entry names a CustomizableStrings constant, it
            // is looked up again through get() for the current locale, so a map may point one text
            // at another constant's translation or default. Any exception there, such as valueOf
            // rejecting a literal, leaves the entry itself as the text. Example: {"faqTitle":
            // "Help"} returns "Help", while {"faqTitle": "supportTitleOverride"} yields "Online
            // documentation" when no map entry exists for that constant.
            String override = textId;
            String replacementId = languageMap.get(textId);
            if (replacementId != null) {
                try {
                    override = LocalizedTextConfig.get(CustomizableStrings.valueOf(replacementId).name());
                } catch (Exception e) {
                    // if id not found, then override string is just set to the defined name
                    override = replacementId;
                }
            }
            textId = override;
        }
        // This is either the replacement text or, when nothing matched, the original id, which
        // get() treats as not found.
        return textId;
    }
}
