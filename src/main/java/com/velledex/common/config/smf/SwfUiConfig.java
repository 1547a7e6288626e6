/*
 * Carries settings for the carrier hub prompt, legal and privacy display flags, four preset dialog
 * configs, overridden subscription SOC codes and the READ_PHONE_STATE prompt, all through plain
 * getters and setters. Getters return the stored objects and arrays themselves, so changes a
 * caller makes to a returned SimpleDialogConfig or array show up in this instance. validate holds
 * the only logic: it rejects a carrier hub prompt that has a header but lacks a store package or
 * description.
 */
package com.velledex.common.config.smf;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.utils.SimpleDialogConfig;

import app.preferences.StringUtils;

public class SwfUiConfig implements MoboConfigBase {

    /**
     * The five carrier hub strings start as null; validate checks only the header, store package
     * and description, leaving the browser URL and button unchecked.
     */
    private String carrierHubPromptHeader;
    private String carrierHubPromptDesc;
    private String carrierHubStorePackage;
    private String carrierHubPromptButton;
    private String carrierHubBrowserUrl;
    private boolean displayCcpa = false;
    private boolean partnerLegalWebsite = true;
    private boolean alwaysUseProductDescForMoreInfo = false;
    // Configurations for provider temporary error dialog.
    private SimpleDialogConfig providerTempErrorDialog = new SimpleDialogConfig("providerTempErrorDialogTitle", "providerTempErrorDialogTitleBody", "", "providerTempErrorDialogButton", "");
    // Configurations for no subscription found dialog.
    private SimpleDialogConfig noSubscriptionFoundDialog = new SimpleDialogConfig("restorePurchasesFailedTitle", "restorePurchasesFailedBody", "", "restoreFailedButton", "");
    // Configurations for no in-app purchase found dialog.
    private SimpleDialogConfig noInAppPurchaseFoundDialog = new SimpleDialogConfig("restoreInAppPurchaseFailedTitle", "restoreInAppPurchaseFailedBody", "", "restoreFailedButton", "");
    // Configurations for product loading timed out dialog.
    private SimpleDialogConfig productLoadingTimedOutDialog = new SimpleDialogConfig("productLoadingTimedOutTitle", "productLoadingTimedOutBody", "", "productLoadingTimedOutButton", "");
    // SOC codes whose subscription status is overridden.
    private String[] overrideSubscriptionStatusSocCodes = new String[]{};
    // PrivacyCenter text.
    private String privacyCenterText = "";
    /**
     * Still read and written through isUseWebViewForPurchasingTC and its setter; the annotation
     * changes neither its default of true nor its accessors.
     */
    @Deprecated
    private boolean useWebViewForPurchasingTC = true;
    // READ_PHONE_STATE permission prompt interval in hours.
    private int promptReadPhoneStateIntervalHours = 0;
    // Whether the READ_PHONE_STATE permission prompt can be cancelled.
    private boolean isReadPhoneStatePromptCancellable = true;

    public String getCarrierHubBrowserUrl() {
        return carrierHubBrowserUrl;
    }

    public String getCarrierHubPromptButton() {
        return carrierHubPromptButton;
    }

    public String getCarrierHubPromptDesc() {
        return carrierHubPromptDesc;
    }

    public String getCarrierHubPromptHeader() {
        return carrierHubPromptHeader;
    }

    public String getCarrierHubStorePackage() {
        return carrierHubStorePackage;
    }

    /**
     * Unless replaced, returns the instance built in the field initializer, with title, body and
     * button strings set and an empty foot note and second button; the other three dialog getters
     * work the same way. Passing null to the setter makes this return null.
     */
    public SimpleDialogConfig getNoInAppPurchaseFoundDialog() {
        return noInAppPurchaseFoundDialog;
    }

    public SimpleDialogConfig getNoSubscriptionFoundDialog() {
        return noSubscriptionFoundDialog;
    }

    /**
     * Returns the array itself, which is empty by default; after a setter call with null it
     * returns null.
     */
    public String[] getOverrideSubscriptionStatusSocCodes() {
        return overrideSubscriptionStatusSocCodes;
    }

    public String getPrivacyCenterText() {
        return privacyCenterText;
    }

    public SimpleDialogConfig getProductLoadingTimedOutDialog() {
        return productLoadingTimedOutDialog;
    }

    public int getPromptReadPhoneStateIntervalHours() {
        return promptReadPhoneStateIntervalHours;
    }

    public SimpleDialogConfig getProviderTempErrorDialog() {
        return providerTempErrorDialog;
    }

    public boolean isAlwaysUseProductDescForMoreInfo() {
        return alwaysUseProductDescForMoreInfo;
    }

    public boolean isDisplayCcpa() {
        return displayCcpa;
    }

    public boolean isPartnerLegalWebsite() {
        return partnerLegalWebsite;
    }

    public boolean isReadPhoneStatePromptCancellable() {
        return isReadPhoneStatePromptCancellable;
    }

    public boolean isUseWebViewForPurchasingTC() {
        return useWebViewForPurchasingTC;
    }

    public void setAlwaysUseProductDescForMoreInfo(boolean alwaysUseProductDescForMoreInfo) {
        this.alwaysUseProductDescForMoreInfo = alwaysUseProductDescForMoreInfo;
    }

    public void setCarrierHubBrowserUrl(String carrierHubBrowserUrl) {
        this.carrierHubBrowserUrl = carrierHubBrowserUrl;
    }

    public void setCarrierHubPromptButton(String carrierHubPromptButton) {
        this.carrierHubPromptButton = carrierHubPromptButton;
    }

    public void setCarrierHubPromptDesc(String carrierHubPromptDesc) {
        this.carrierHubPromptDesc = carrierHubPromptDesc;
    }

    public void setCarrierHubPromptHeader(String carrierHubPromptHeader) {
        this.carrierHubPromptHeader = carrierHubPromptHeader;
    }

    public void setCarrierHubStorePackage(String carrierHubStorePackage) {
        this.carrierHubStorePackage = carrierHubStorePackage;
    }

    public void setDisplayCcpa(boolean displayCcpa) {
        this.displayCcpa = displayCcpa;
    }

    public void setNoInAppPurchaseFoundDialog(SimpleDialogConfig noInAppPurchaseFoundDialog) {
        this.noInAppPurchaseFoundDialog = noInAppPurchaseFoundDialog;
    }

    public void setNoSubscriptionFoundDialog(SimpleDialogConfig noSubscriptionFoundDialog) {
        this.noSubscriptionFoundDialog = noSubscriptionFoundDialog;
    }

    public void setOverrideSubscriptionStatusSocCodes(String[] overrideSubscriptionStatusSocCodes) {
        this.overrideSubscriptionStatusSocCodes = overrideSubscriptionStatusSocCodes;
    }

    public void setPartnerLegalWebsite(boolean partnerLegalWebsite) {
        this.partnerLegalWebsite = partnerLegalWebsite;
    }

    public void setPrivacyCenterText(String privacyCenterText) {
        this.privacyCenterText = privacyCenterText;
    }

    public void setProductLoadingTimedOutDialog(SimpleDialogConfig productLoadingTimedOutDialog) {
        this.productLoadingTimedOutDialog = productLoadingTimedOutDialog;
    }

    /**
     * Stored as given with no range check, so zero (the default) or a negative value passes
     * through to callers.
     */
    public void setPromptReadPhoneStateIntervalHours(int promptReadPhoneStateIntervalHours) {
        this.promptReadPhoneStateIntervalHours = promptReadPhoneStateIntervalHours;
    }

    public void setProviderTempErrorDialog(SimpleDialogConfig providerTempErrorDialog) {
        this.providerTempErrorDialog = providerTempErrorDialog;
    }

    /**
     * The setter and getter names drop the is prefix that the field carries; the field defaults to
     * true.
     */
    public void setReadPhoneStatePromptCancellable(boolean readPhoneStatePromptCancellable) {
        isReadPhoneStatePromptCancellable = readPhoneStatePromptCancellable;
    }

    public void setUseWebViewForPurchasingTC(boolean useWebViewForPurchasingTC) {
        this.useWebViewForPurchasingTC = useWebViewForPurchasingTC;
    }

    /**
     * Checks nothing unless StringUtils.isEmpty reports the header as non-empty; in that case the
     * store package and the description must both be non-empty.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // Example: header "Try it", description "Details" and an empty store package throw; an
        // empty header with every other carrier hub field empty passes.
        if (!StringUtils.isEmpty(getCarrierHubPromptHeader()) &&
                (StringUtils.isEmpty(getCarrierHubStorePackage()) || StringUtils.isEmpty(getCarrierHubPromptDesc()))) {
            throw new IllegalArgumentException("Incomplete custom carrier hub prompt config");
        }
    }
}
