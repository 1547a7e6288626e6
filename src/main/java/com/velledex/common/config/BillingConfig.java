/*
 * Holds billing and subscription settings: grace periods, timeouts, the list of free features,
 * subscribe and unsubscribe UI text, colour and icon overrides, provider query timing and a
 * cut-off date kept as text. Text getters pass the stored value through LocalizedTextConfig.get,
 * while colour, icon, flag and number getters return the stored value as is. validate() checks
 * four rules in order: free feature names, icon name when the icon is shown, colour hex strings,
 * and the cut-off date format; it throws IllegalArgumentException at the first failure.
 * isSubscriptionInfoValid and isSmfCutOff compare against System.currentTimeMillis() at the moment
 * of the call, so their answers change over time.
 */
package com.velledex.common.config;

import com.velledex.utilities.UIFeature;
import com.velledex.utilities.exceptions.NotFoundException;

import app.preferences.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class BillingConfig implements MoboConfigBase {

    /**
     * Shared by getSmfCutOffDateMillis and validate, so a date that passes validate is parsed with
     * the same pattern when it is used.
     */
    private static String DATE_TIME_FORMAT = "yyyy/MM/dd";

    private boolean  allowInvisibleLicenseResubscribe  = true;
    /**
     * 604800000 ms is 7 days (7 * 24 * 60 * 60 * 1000).
     */
    private long     subExpirationGracePeriodMS        = 604800000;
    /**
     * 86400000 ms is 1 day (24 * 60 * 60 * 1000).
     */
    private long     itunesSubExpirationGracePeriodMS  = 86400000;

    /**
     * Both timeouts default to 60,000 ms, one minute.
     */
    private long     loadLicenseTimeoutMS              = 1000 * 60;
    private long     purchaseTimeoutMS                 = 1000 * 60;

    /**
     * Arrays.asList gives a fixed-size list, so callers that get it from getFreeFeatures cannot
     * add or remove entries until setFreeFeatures replaces it; validate requires each entry to
     * resolve to a UIFeature.
     */
    private List<String> freeFeatures                  = Arrays.asList(UIFeature.VALROVO.toString(), UIFeature.BONDING.toString(),
            UIFeature.OPTIMIZE.toString(), UIFeature.SAFEWEB.toString());

    private boolean  hidePremiumDividerAfterPurchase   = true;
    private String   premiumFeaturesDividerTitle       = null;

    /**
     * Text fields in this block are stored raw and only reach callers through
     * LocalizedTextConfig.get in their getters.
     */
    private String   subscribeButtonText               = null;
    private String   confirmSubscriptionButtonText     = null;
    private String   resubscribeButtonText             = null;
    private String   subscribeTitleText                = null;
    private String   subscribeMessageText              = null;
    private String   subscribePremiumFeaturesTitle     = null;
    private String   subscribePremiumFeaturesContent   = null;
    /**
     * When set to non-empty values, this and the text colour override below must pass the hex
     * colour check in validate.
     */
    private String   subscribeButtonColorHexOverride   = null;
    private String   subscribeButtonTextColorHexOverride = null;
    private boolean  hideSubscribeTermsLinkInUI        = false;

    private String   homePageButtonLabelText           = null;
    private String   homePageResubscribeButtonLabelText = null;
    private String   homePageButtonLabelColorHex       = null;
    /**
     * Defaults to true; once set to false, validate demands a non-empty homePageIconResourceName.
     */
    private boolean  hideHomePageTextIcon              = true;
    private String   homePageIconResourceName          = null;

    private String   unsubscribeTitleText              = null;
    private String   unsubscribeMessageText            = null;
    private String   unsubscribeButtonText             = null;
    private String   unsubscribeCancelButtonText       = null;

    private String   itunesRestoreSuccessfulAlertTitle = null;
    private String   itunesRestoreFailedAlertTitle     = null;
    /**
     * When true, isSubscriptionInfoValid uses minProviderQueryInterval as its window instead of
     * subscriptionInfoMaxAgeMillis; with the default interval of 0, a timestamp at or before now
     * is already invalid.
     */
    private boolean  forceProviderQuery                = false;
    private long     minProviderQueryInterval          = 0L;
    /**
     * The 1000L makes this product long, because 30 days is 2,592,000,000 ms, more than int can
     * hold; the 15-day value below is int arithmetic, 1,296,000,000, which still fits.
     */
    private long     servicePlanCheckIntervalMills     = 1000L * 60 * 60 * 24 * 30;// 30
                                                                                   // days
    private long     subscriptionInfoMaxAgeMillis      = 1000 * 60 * 60 * 24 * 15;// 15
                                                                                   // days

    private String smfCutOffDate;

    private boolean resetProductLicenseDBOnUpgrade = false;

    private long inactiveUserUIQueryIntervalMillis = 0L;

    private boolean  disableSmfOnInactiveUser = false;

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter state is shared between callers.
     * The parsed date is midnight at the start of that day in the default time zone. Text that
     * fails to parse gives 0, which makes isSmfCutOff report true for any current time after the
     * epoch.
     */
    private long getSmfCutOffDateMillis() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        try {
            return dateFormat.parse(smfCutOffDate).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getFreeFeatures() {
        return freeFeatures;
    }

    /**
     * Like the other text getters, returns LocalizedTextConfig.get of the stored field rather than
     * the raw string; the matching setters store the raw string.
     */
    public String getItunesRestoreSuccessfulAlertTitle() {
        return LocalizedTextConfig.get(itunesRestoreSuccessfulAlertTitle);
    }

    public String getItunesRestoreFailedAlertTitle() {
        return LocalizedTextConfig.get(this.itunesRestoreFailedAlertTitle);
    }

    public String getPremiumFeaturesDividerTitle() {
        return LocalizedTextConfig.get(premiumFeaturesDividerTitle);
    }

    public String getSubscribeButtonText() {
        return LocalizedTextConfig.get(subscribeButtonText);
    }

    public String getConfirmSubscriptionButtonText() {
        return LocalizedTextConfig.get(confirmSubscriptionButtonText);
    }

    public String getResubscribeButtonText() {
        return LocalizedTextConfig.get(resubscribeButtonText);
    }

    public String getSubscribeTitleText() {
        return LocalizedTextConfig.get(subscribeTitleText);
    }

    public String getSubscribeMessageText() {
        return LocalizedTextConfig.get(this.subscribeMessageText);
    }

    public String getSubscribePremiumFeaturesTitle() {
        return LocalizedTextConfig.get(subscribePremiumFeaturesTitle);
    }

    public String getSubscribePremiumFeaturesContent() {
        return LocalizedTextConfig.get(subscribePremiumFeaturesContent);
    }

    public String getHomePageButtonLabelText() {
        return LocalizedTextConfig.get(homePageButtonLabelText);
    }

    public String getHomePageResubscribeButtonLabelText() {
        return LocalizedTextConfig.get(homePageResubscribeButtonLabelText);
    }

    /**
     * Colour and icon values are returned as stored, not passed through LocalizedTextConfig.
     */
    public String getHomePageButtonLabelColorHex() {
        return homePageButtonLabelColorHex;
    }

    public String getHomePageIconResourceName() {
        return homePageIconResourceName;
    }

    public String getUnsubscribeTitleText() {
        return LocalizedTextConfig.get(unsubscribeTitleText);
    }

    public String getUnsubscribeMessageText() {
        return LocalizedTextConfig.get(unsubscribeMessageText);
    }

    public String getUnsubscribeButtonText() {
        return LocalizedTextConfig.get(unsubscribeButtonText);
    }

    public String getUnsubscribeCancelButtonText() {
        return LocalizedTextConfig.get(unsubscribeCancelButtonText);
    }

    public String getSubscribeButtonColorHexOverride() {
        return this.subscribeButtonColorHexOverride;
    }

    public String getSubscribeButtonTextColorHexOverride() {
        return this.subscribeButtonTextColorHexOverride;
    }

    public boolean isAllowInvisibleLicenseResubscribe() {
        return this.allowInvisibleLicenseResubscribe;
    }

    /**
     * Defaults to 7 days; the iTunes value below has its own default of 1 day.
     */
    public long getSubExpirationGracePeriodMS() {
        return this.subExpirationGracePeriodMS;
    }

    public long getItunesSubExpirationGracePeriodMS() {
        return this.itunesSubExpirationGracePeriodMS;
    }

    public long getLoadLicenseTimeoutMS() {
        return loadLicenseTimeoutMS;
    }

    public long getPurchaseTimeoutMS() {
        return purchaseTimeoutMS;
    }

    public boolean isHidePremiumDividerAfterPurchase() {
        return hidePremiumDividerAfterPurchase;
    }

    public boolean isHideSubscribeTermsLinkInUI() {
        return this.hideSubscribeTermsLinkInUI;
    }

    /**
     * Checks run in a fixed order and the first failure throws, so later fields are not checked
     * once an earlier one fails.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // validate free features, should match UIFeature
        if (freeFeatures != null) {
            for (String item : freeFeatures) {
                try {
                    // Called only for its NotFoundException; the returned UIFeature is discarded.
                    UIFeature.getUIFeatureFromString(item);
                } catch (NotFoundException e) {
                    throw new IllegalArgumentException("Declared free feature not a UIFeature" + item);
                }
            }
        }

        // validate icon isn't empty where it must be set
        if (!hideHomePageTextIcon && StringUtils.isEmpty(homePageIconResourceName)) {
            // Only reached when the icon is shown, since a hidden icon needs no resource name.
            throw new IllegalArgumentException("Showing icon but the homePageIconResourceName is empty");
        }

        // Accepts '#' followed by exactly 6 or exactly 3 hex digits in either case: "#1a2B3c" and
        // "#abc" pass, "#1234" fails on digit count and "123456" fails for lacking '#'.
        Pattern pattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

        // Only colour values that StringUtils.isEmpty rejects are collected, so colours left unset
        // are not checked.
        ArrayList<String> items = new ArrayList<String>();
        if (!StringUtils.isEmpty(homePageButtonLabelColorHex)) {
            items.add(homePageButtonLabelColorHex);
        }

        if (!StringUtils.isEmpty(subscribeButtonTextColorHexOverride)) {
            items.add(subscribeButtonTextColorHexOverride);
        }

        if (!StringUtils.isEmpty(subscribeButtonColorHexOverride)) {
            items.add(subscribeButtonColorHexOverride);
        }

        // A bad value "#12" produces the message "BillingConfig - item=#12 is not valid color hex
        // string".
        for (String item : items) {
            if (!pattern.matcher(item).matches()) {
                String message = String.format("%s - item=%s is not valid color hex string",
                        BillingConfig.class.getSimpleName(),
                        item);
                throw new IllegalArgumentException(message);
            }
        }

        // A null or empty cut-off date skips this check; only the format is checked, not whether
        // the date lies in the past or future.
        if (smfCutOffDate != null && !smfCutOffDate.isEmpty()) {
            // check validate format of smf cut off date
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
            try {
                // The parsed Date is discarded; a ParseException is what marks the value as
                // invalid.
                dateFormat.parse(smfCutOffDate);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid smfDisableDate format. Expected: " + DATE_TIME_FORMAT);
            }
        }
    }

    public void setFreeFeatures(List<String> freeFeatures) {
        this.freeFeatures = freeFeatures;
    }

    public void setItunesRestoreSuccessfulAlertTitle(String itunesRestoreSuccessfulAlertTitle) {
        this.itunesRestoreSuccessfulAlertTitle = itunesRestoreSuccessfulAlertTitle;
    }

    public void setItunesRestoreFailedAlertTitle(String itunesRestoreFailedAlertTitle) {
        this.itunesRestoreFailedAlertTitle = itunesRestoreFailedAlertTitle;
    }

    public void setPremiumFeaturesDividerTitle(String premiumFeaturesDividerTitle) {
        this.premiumFeaturesDividerTitle = premiumFeaturesDividerTitle;
    }

    public void setSubscribeButtonText(String subscribeButtonText) {
        this.subscribeButtonText = subscribeButtonText;
    }

    public void setConfirmSubscriptionButtonText(String confirmSubscriptionButtonText) {
        this.confirmSubscriptionButtonText = confirmSubscriptionButtonText;
    }

    public void setResubscribeButtonText(String resubscribeButtonText) {
        this.resubscribeButtonText = resubscribeButtonText;
    }

    public void setSubscribeTitleText(String subscribeTitleText) {
        this.subscribeTitleText = subscribeTitleText;
    }

    public void setSubscribeMessageText(String subscribeMessageText) {
        this.subscribeMessageText = subscribeMessageText;
    }

    public void setSubscribePremiumFeaturesTitle(String subscribePremiumFeaturesTitle) {
        this.subscribePremiumFeaturesTitle = subscribePremiumFeaturesTitle;
    }

    public void setSubscribePremiumFeaturesContent(String subscribePremiumFeaturesContent) {
        this.subscribePremiumFeaturesContent = subscribePremiumFeaturesContent;
    }

    public void setHomePageButtonLabelText(String homePageButtonLabelText) {
        this.homePageButtonLabelText = homePageButtonLabelText;
    }

    public void setHomePageResubscribeButtonLabelText(String homePageResubscribeButtonLabelText) {
        this.homePageResubscribeButtonLabelText = homePageResubscribeButtonLabelText;
    }

    public void setHomePageButtonLabelColorHex(String homePageButtonLabelColorHex) {
        this.homePageButtonLabelColorHex = homePageButtonLabelColorHex;
    }

    public void setHomePageIconResourceName(String homePageIconResourceName) {
        this.homePageIconResourceName = homePageIconResourceName;
    }

    public void setUnsubscribeTitleText(String unsubscribeTitleText) {
        this.unsubscribeTitleText = unsubscribeTitleText;
    }

    public void setUnsubscribeMessageText(String unsubscribeMessageText) {
        this.unsubscribeMessageText = unsubscribeMessageText;
    }

    public void setUnsubscribeButtonText(String unsubscribeButtonText) {
        this.unsubscribeButtonText = unsubscribeButtonText;
    }

    public void setUnsubscribeCancelButtonText(String unsubscribeCancelButtonText) {
        this.unsubscribeCancelButtonText = unsubscribeCancelButtonText;
    }

    public void setSubscribeButtonColorHexOverride(String subscribeButtonColorHexOverride) {
        this.subscribeButtonColorHexOverride = subscribeButtonColorHexOverride;
    }

    public void setSubscribeButtonTextColorHexOverride(String subscribeButtonTextColorHexOverride) {
        this.subscribeButtonTextColorHexOverride = subscribeButtonTextColorHexOverride;
    }

    public void setAllowInvisibleLicenseResubscribe(boolean allowInvisibleLicenseResubscribe) {
        this.allowInvisibleLicenseResubscribe = allowInvisibleLicenseResubscribe;
    }

    public void setSubExpirationGracePeriodMS(long ms) {
        this.subExpirationGracePeriodMS = ms;
    }

    public void setItunesSubExpirationGracePeriodMS(long ms) {
        this.itunesSubExpirationGracePeriodMS = ms;
    }

    public void setLoadLicenseTimeoutMS(long ms) {
        this.loadLicenseTimeoutMS = ms;
    }

    public void setPurchaseTimeoutMS(long ms) {
        this.purchaseTimeoutMS = ms;
    }

    public void setHidePremiumDividerAfterPurchase(boolean hidePremiumDividerAfterPurchase) {
        this.hidePremiumDividerAfterPurchase = hidePremiumDividerAfterPurchase;
    }

    public void setHideSubscribeTermsLinkInUI(boolean hideSubscribeTermsLinkInUI) {
        this.hideSubscribeTermsLinkInUI = hideSubscribeTermsLinkInUI;
    }

    public boolean isForceProviderQuery() {
        return forceProviderQuery;
    }

    public void setForceProviderQuery(boolean forceProviderQuery) {
        this.forceProviderQuery = forceProviderQuery;
    }

    public long getMinProviderQueryInterval() {
        return minProviderQueryInterval;
    }

    public void setMinProviderQueryInterval(long minProviderQueryInterval) {
        this.minProviderQueryInterval = minProviderQueryInterval;
    }

    public long getServicePlanCheckIntervalMills() {
        return servicePlanCheckIntervalMills;
    }

    public void setServicePlanCheckIntervalMills(long servicePlanCheckIntervalMills) {
        this.servicePlanCheckIntervalMills = servicePlanCheckIntervalMills;
    }

    public boolean isHideHomePageTextIcon() {
        return hideHomePageTextIcon;
    }

    public void setHideHomePageTextIcon(boolean hideHomePageTextIcon) {
        this.hideHomePageTextIcon = hideHomePageTextIcon;
    }

    public long getSubscriptionInfoMaxAgeMillis() {
        return subscriptionInfoMaxAgeMillis;
    }

    public void setSubscriptionInfoMaxAgeMillis(long subscriptionInfoMaxAgeMillis) {
        this.subscriptionInfoMaxAgeMillis = subscriptionInfoMaxAgeMillis;
    }

    /**
     * Info is valid while queriedTimestamp plus the window is still later than now. With the
     * 15-day default of 1,296,000,000 ms, info queried at time T is valid up to T + 1,295,999,999
     * and invalid from T + 1,296,000,000 on, since the comparison uses <=.
     */
    public boolean isSubscriptionInfoValid(long queriedTimestamp) {
        if (this.forceProviderQuery) {
            return queriedTimestamp + this.minProviderQueryInterval <= System.currentTimeMillis() ? false : true;
        } else {
            return queriedTimestamp + this.subscriptionInfoMaxAgeMillis <= System.currentTimeMillis() ? false : true;
        }
    }

    public String getSmfCutOffDate() {
        return smfCutOffDate;
    }

    public void setSmfCutOffDate(String smfCutOffDate) {
        this.smfCutOffDate = smfCutOffDate;
    }

    /**
     * True once the start of the cut-off day is strictly earlier than now; if the date cannot be
     * parsed, getSmfCutOffDateMillis gives 0 and this returns true.
     */
    public boolean isSmfCutOff() {
        if (this.getSmfCutOffDateMillis() < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isResetProductLicenseDBOnUpgrade() {
        return resetProductLicenseDBOnUpgrade;
    }

    public void setResetProductLicenseDBOnUpgrade(boolean resetProductLicenseDBOnUpgrade) {
        this.resetProductLicenseDBOnUpgrade = resetProductLicenseDBOnUpgrade;
    }

    public long getInactiveUserUIQueryIntervalMillis() {
        return inactiveUserUIQueryIntervalMillis;
    }

    public void setInactiveUserUIQueryIntervalMillis(long inactiveUserUIQueryIntervalMillis) {
        this.inactiveUserUIQueryIntervalMillis = inactiveUserUIQueryIntervalMillis;
    }

    public boolean isDisableSmfOnInactiveUser() {
        return disableSmfOnInactiveUser;
    }

    public void setDisableSmfOnInactiveUser(boolean disableSmfOnInactiveUser) {
        this.disableSmfOnInactiveUser = disableSmfOnInactiveUser;
    }

}
