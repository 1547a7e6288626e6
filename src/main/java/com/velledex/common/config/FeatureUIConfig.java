/*
 * Holds the UI settings for four app features and the order they appear in, keyed by the UIFeature
 * enum. getConfig maps each enum value to one of four nested BaseFeatureUIConfig subclasses, and
 * validate calls it for every enum value, so an enum value with no branch fails validation. The
 * displayOrder map is keyed by feature-name strings and feeds getDisplayOrderList,
 * getNumberFeaturesDisplayed and isFeatureDisplayed; a negative value hides a feature. The nested
 * configs store text as lookup keys, by default CustomizableStrings constant names, and resolve
 * them through LocalizedTextConfig.get only when a getter is called.
 */
package com.velledex.common.config;

import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.utilities.UIFeature;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeatureUIConfig implements MoboConfigBase
{
    /**
     * The four feature configs start as default-constructed instances, so getConfig returns a
     * non-null object unless a setter later stores null.
     */
    private ValroVoFeatureUIConfig valroVoFeatureUI = new ValroVoFeatureUIConfig();
    private DataDoubleFeatureUIConfig dataDoublerFeatureUI = new DataDoubleFeatureUIConfig();
    private SafeWebFeatureUIConfig safeWebFeatureUI = new SafeWebFeatureUIConfig();
    private WifiBoostFeatureUIConfig wifiBoostFeatureUI = new WifiBoostFeatureUIConfig();
    /**
     * Default display order.
     * Setting a negative value to not display feature.
     * Must have at least 1 feature displayed.
     */
    private Map<String, Integer> displayOrder = new HashMap<String, Integer>()
    {
        {
            // Keys are UIFeature.toString() values, and validate requires every key to parse with
            // UIFeature.getUIFeatureFromString, so maps passed to setDisplayOrder must use keys
            // that parse the same way.
            put(UIFeature.VALROVO.toString(), 0);
            put(UIFeature.BONDING.toString(), 1);
            put(UIFeature.OPTIMIZE.toString(), 2);
            put(UIFeature.SAFEWEB.toString(), 3);
        }
    };
    private boolean promptWhenNotificationPermissionIsDeclined = false;
    private boolean showHomeStatusFooter = false;

    /**
     * Whether to hide the main switch when there is no license.
     */
    private boolean hideMainSwitchWithoutLicense = false;

    /*
     * Get Configuration object for the specified feature.
     */
    public BaseFeatureUIConfig getConfig(UIFeature featureName) throws NotFoundException
    {
        // The result is one of the four fields, returned by reference, so changes made through it
        // change this configuration.
        BaseFeatureUIConfig result = null;
        // Switching on a null enum throws NullPointerException before any branch runs.
        switch (featureName)
        {
            case VALROVO:
                result = this.valroVoFeatureUI;
                break;
            case OPTIMIZE:
                result = this.dataDoublerFeatureUI;
                break;
            case SAFEWEB:
                result = this.safeWebFeatureUI;
                break;
            case BONDING:
                result = this.wifiBoostFeatureUI;
                break;
            // Reached only by an enum constant with no case above; validate turns the
            // NotFoundException into an IllegalArgumentException.
            default:
                throw new NotFoundException("No config for feature " + featureName);
        }
        return result;
    }

    public DataDoubleFeatureUIConfig getDataDoublerFeatureUI()
    {
        return this.dataDoublerFeatureUI;
    }

    public Map<String, Integer> getDisplayOrder()
    {
        // Returns the live map rather than a copy, so a caller's changes alter what the
        // display-order methods compute.
        return this.displayOrder;
    }

    /**
     * Builds the list of displayed feature keys in ascending order of their display value. Keys
     * with a negative value are dropped. Equal values keep the key iteration order of the copied
     * map, and each key is emitted once. Example: {VALROVO=2, BONDING=-1, OPTIMIZE=0,
     * SAFEWEB=2} gives OPTIMIZE first, then VALROVO and SAFEWEB in hash order. A null or empty
     * displayOrder yields an empty array.
     */
    public String[] getDisplayOrderList()
    {
        Map<String, Integer> map = new HashMap<String, Integer>();
        if (this.displayOrder != null && !this.displayOrder.isEmpty())
        {
            for (String key : this.displayOrder.keySet())
            {
                // A null value fails unboxing here with a NullPointerException, while
                // getNumberFeaturesDisplayed skips null values.
                if (this.displayOrder.get(key) >= 0)
                {
                    map.put(key, this.displayOrder.get(key));
                }
            }
        }

        // Keys and values are copied into separate lists, and the values list keeps duplicates, so
        // a value shared by two keys is visited twice in the loop below.
        List<String> keyset = new ArrayList<String>(map.keySet());
        List<Integer> list = new ArrayList<Integer>(map.values());
        Collections.sort(list);

        // The LinkedHashMap keeps insertion order, which is the sorted order the loop produces; a
        // plain HashMap would lose it.
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        // For each sorted value, the remaining keys are scanned. Matching keys are removed from
        // keyset, so each key is emitted once. With values [0, 2, 2], the first pass for 2 emits
        // both keys that hold 2, and the second pass finds none left. The work grows with the
        // square of the number of entries.
        for (Integer value : list)
        {
            Iterator<String> keyit = keyset.iterator();
            while (keyit.hasNext())
            {
                String key = keyit.next();
                // equals compares the Integer values. A reference comparison with == could fail
                // for boxed values outside the small-integer cache.
                if (map.get(key).equals(value))
                {
                    keyit.remove();
                    result.put(key, value);
                }
            }
        }
        // Only the keys are returned; the display values are dropped after they have set the
        // order.
        return result.keySet().toArray(new String[0]);
    }

    /**
     * Get number of features displayed
     * @return the number of features with a non-negative display position
     */
    public int getNumberFeaturesDisplayed()
    {
        int result = 0;
        if (this.displayOrder != null && !this.displayOrder.isEmpty())
        {
            for (String key : this.displayOrder.keySet())
            {
                // Null values are skipped, so they count as not displayed. Example: {VALROVO=0,
                // BONDING=-1, OPTIMIZE=null} gives 1.
                if (this.displayOrder.get(key) == null)
                {
                    continue;
                }
                if (this.displayOrder.get(key) >= 0)
                {
                    result++;
                }
            }
        }
        return result;
    }

    public SafeWebFeatureUIConfig getSafeWebFeatureUI()
    {
        return this.safeWebFeatureUI;
    }

    public ValroVoFeatureUIConfig getValroVoFeatureUI()
    {
        return this.valroVoFeatureUI;
    }

    public WifiBoostFeatureUIConfig getWifiBoostFeatureUI()
    {
        return this.wifiBoostFeatureUI;
    }

    public boolean isFeatureDisplayed(UIFeature feature)
    {
        boolean result = false;
        if (this.displayOrder != null && !this.displayOrder.isEmpty())
        {
            // When the map is non-empty, a null feature throws NullPointerException here. The
            // comparison ignores case, so a key that differs from feature.toString() only in
            // letter case still matches.
            String featureStr = feature.toString();
            for (String key : this.displayOrder.keySet())
            {
                if (featureStr.equalsIgnoreCase(key))
                {
                    // A feature that is absent or has a negative value yields false; a null value
                    // here throws on unboxing.
                    if (this.displayOrder.get(key) >= 0)
                    {
                        result = true;
                    }
                    // The loop stops at the first case-insensitive match. If two keys differ only
                    // by case, whichever the map iterates first decides the result.
                    break;
                }
            }
        }
        return result;
    }

    public boolean isHideMainSwitchWithoutLicense()
    {
        return this.hideMainSwitchWithoutLicense;
    }

    public boolean isPromptWhenNotificationPermissionIsDeclined()
    {
        return this.promptWhenNotificationPermissionIsDeclined;
    }

    public boolean isShowHomeStatusFooter()
    {
        return this.showHomeStatusFooter;
    }

    public void setDataDoublerFeatureUI(DataDoubleFeatureUIConfig dataDoublerFeatureUI)
    {
        this.dataDoublerFeatureUI = dataDoublerFeatureUI;
    }

    public void setDisplayOrder(Map<String, Integer> displayOrder)
    {

        // The map is stored by reference, not copied. A null map is accepted here, and the query
        // methods treat it as no displayed features, but validate rejects it.
        this.displayOrder = displayOrder;

    }

    public void setHideMainSwitchWithoutLicense(boolean hideMainSwitchWithoutLicense)
    {
        this.hideMainSwitchWithoutLicense = hideMainSwitchWithoutLicense;
    }

    public void setPromptWhenNotificationPermissionIsDeclined(boolean promptWhenNotificationPermissionIsDeclined)
    {
        this.promptWhenNotificationPermissionIsDeclined = promptWhenNotificationPermissionIsDeclined;
    }

    public void setSafeWebFeatureUI(SafeWebFeatureUIConfig sfUI)
    {
        this.safeWebFeatureUI = sfUI;
    }

    public void setValroVoFeatureUI(ValroVoFeatureUIConfig valroVoFeatureUI)
    {
        this.valroVoFeatureUI = valroVoFeatureUI;
    }

    public void setShowHomeStatusFooter(boolean showHomeStatusFooter)
    {
        this.showHomeStatusFooter = showHomeStatusFooter;
    }

    public void setWifiBoostFeatureUI(WifiBoostFeatureUIConfig wifiBoostFeatureUI)
    {
        this.wifiBoostFeatureUI = wifiBoostFeatureUI;
    }

    @Override
    public void validate() throws IllegalArgumentException
    {
        // Only a missing switch branch in getConfig fails this check; a config field set to null
        // still passes.
        for (UIFeature feature : UIFeature.values())
        {
            try
            {
                getConfig(feature);
            } catch (NotFoundException e)
            {
                throw new IllegalArgumentException("No config for feature " + feature);
            }
        }
        // A null map and a map whose values are all negative or null both fail with the same
        // message.
        if (this.displayOrder == null)
        {
            throw new IllegalArgumentException("No displayed features");
        } else if (getNumberFeaturesDisplayed() == 0)
        {
            throw new IllegalArgumentException("No displayed features");
        }
        // The key check runs only after at least one feature is displayed. Keys with negative
        // values must still name a valid feature.
        for (String key : this.displayOrder.keySet())
        {
            try
            {
                UIFeature.getUIFeatureFromString(key);
            } catch (NotFoundException e)
            {
                throw new IllegalArgumentException("Invalid feature: " + key);
            }
        }
    }

    /**
     * Customization for specific Feature views.
     */

    public static class BaseFeatureUIConfig implements MoboConfigBase
    {

        /**
         * Text fields hold keys that each getter passes to LocalizedTextConfig.get, not the text
         * itself. With the no-argument constructor, the title, name and description stay null.
         */
        private String    description = null;
        private boolean   hideDescOnFeaturePage = true;
        private boolean   hideDescOnHome = true;
        private String    enabledButtonText = CustomizableStrings.enabledButtonText.name();
        private String    disabledButtonText = CustomizableStrings.disabledButtonText.name();
        private String    featureTitle;
        private String    featureName;
        private boolean   usesWiFi = false;
        private boolean   isClickable = true;

        public BaseFeatureUIConfig()
        {
        }

        public BaseFeatureUIConfig(String featureTitle, String featureName, String description)
        {
            this.featureTitle = featureTitle;
            this.featureName = featureName;
            this.description = description;
        }

        public String getDescription()
        {
            // The lookup runs on every call, and the field keeps only the key.
            return LocalizedTextConfig.get(this.description);
        }

        public String getDisabledButtonText()
        {
            return LocalizedTextConfig.get(this.disabledButtonText);
        }

        public String getEnabledButtonText()
        {
            return LocalizedTextConfig.get(this.enabledButtonText);
        }

        public String getFeatureName()
        {
            return LocalizedTextConfig.get(this.featureName);
        }

        public String getFeatureTitle()
        {
            return LocalizedTextConfig.get(this.featureTitle);
        }

        public boolean getUsesWiFi()
        {
            // usesWiFi has no setter and starts false. SafeWeb, ValroVo and WifiBoost override
            // this to return true; DataDouble inherits the false value.
            return this.usesWiFi;
        }

        public boolean isClickable()
        {
            return this.isClickable;
        }

        public boolean isHideDescOnFeaturePage()
        {
            return this.hideDescOnFeaturePage;
        }

        public boolean isHideDescOnHome()
        {
            return this.hideDescOnHome;
        }

        public void setClickable(boolean isClickable)
        {
            this.isClickable = isClickable;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public void setDisabledButtonText(String disabledButtonText)
        {
            this.disabledButtonText = disabledButtonText;
        }

        public void setEnabledButtonText(String enabledButtonText)
        {
            this.enabledButtonText = enabledButtonText;
        }

        public void setFeatureName(String featureName)
        {
            this.featureName = featureName;
        }

        public void setFeatureTitle(String featureTitle)
        {
            this.featureTitle = featureTitle;
        }

        public void setHideDescOnFeaturePage(boolean hideDescOnFeaturePage)
        {
            this.hideDescOnFeaturePage = hideDescOnFeaturePage;
        }

        public void setHideDescOnHome(boolean hideDescOnHome)
        {
            this.hideDescOnHome = hideDescOnHome;
        }

        /**
         * This check is empty, and FeatureUIConfig.validate does not call it for the nested
         * configs.
         */
        @Override
        public void validate() throws IllegalArgumentException
        {
        }
    }

    public static class DataDoubleFeatureUIConfig extends BaseFeatureUIConfig
    {
        private boolean hideSettingDataSavingsLevel;
        private boolean hideSettingCacheUsage;

        public DataDoubleFeatureUIConfig()
        {
            // Chains to the three-argument constructor with the optimize keys. The flags are then
            // set to false, which is also their Java default on the three-argument path.
            this(CustomizableStrings.optimizeFeatureTitle.name(), CustomizableStrings.optimizeFeatureName.name(), CustomizableStrings.optimizeFeatureDescription.name());
            this.hideSettingDataSavingsLevel = false;
            this.hideSettingCacheUsage = false;
        }

        public DataDoubleFeatureUIConfig(String featureTitle, String featureName, String description)
        {
            super(featureTitle, featureName, description);
        }

        public boolean isHideSettingCacheUsage()
        {
            return this.hideSettingCacheUsage;
        }

        public boolean isHideSettingDataSavingsLevel()
        {
            return this.hideSettingDataSavingsLevel;
        }

        public void setHideSettingCacheUsage(boolean hideSettingCacheUsage)
        {
            this.hideSettingCacheUsage = hideSettingCacheUsage;
        }

        public void setHideSettingDataSavingsLevel(boolean hideSettingDataSavingsLevel)
        {
            this.hideSettingDataSavingsLevel = hideSettingDataSavingsLevel;
        }
    }

    public static class SafeWebFeatureUIConfig extends BaseFeatureUIConfig
    {
        /**
         * Field initializers run for both constructors, right after the super constructor, so
         * these label keys are set whichever constructor is used.
         */
        private String categoriesDialogTitle = CustomizableStrings.categoriesDialogTitle.name();
        private String internetSecurityLabel = CustomizableStrings.internetSecurityLabel.name();
        private String itemsBlockedSuffix = CustomizableStrings.itemsBlockedSuffix.name();
        private String protectionLevelLabel = CustomizableStrings.protectionLevelLabel.name();
        private String protectionLevelValuePrefix = CustomizableStrings.protectionLevelValuePrefix.name();
        private boolean hideSettingProtectionLevel;

        public SafeWebFeatureUIConfig()
        {
            // Passes the block keys as title, name and description to the base class.
            this(CustomizableStrings.blockFeatureTitle.name(), CustomizableStrings.blockFeatureName.name(), CustomizableStrings.blockFeatureDescription.name());
            this.hideSettingProtectionLevel = false;
        }

        public SafeWebFeatureUIConfig(String featureTitle, String featureName, String description)
        {
            super(featureTitle, featureName, description);
        }

        public String getCategoriesDialogTitle()
        {
            return LocalizedTextConfig.get(this.categoriesDialogTitle);
        }

        public String getInternetSecurityLabel()
        {
            return LocalizedTextConfig.get(this.internetSecurityLabel);
        }

        public String getItemsBlockedSuffix()
        {
            return LocalizedTextConfig.get(this.itemsBlockedSuffix);
        }

        public String getProtectionLevelLabel()
        {
            return LocalizedTextConfig.get(this.protectionLevelLabel);
        }

        public String getProtectionLevelValuePrefix()
        {
            return LocalizedTextConfig.get(this.protectionLevelValuePrefix);
        }

        public boolean isHideSettingProtectionLevel()
        {
            return this.hideSettingProtectionLevel;
        }

        public void setCategoriesDialogTitle(String categoriesDialogTitle)
        {
            this.categoriesDialogTitle = categoriesDialogTitle;
        }

        public void setHideSettingProtectionLevel(boolean hideSettingProtectionLevel)
        {
            this.hideSettingProtectionLevel = hideSettingProtectionLevel;
        }

        public void setInternetSecurityLabel(String internetSecurityLabel)
        {
            this.internetSecurityLabel = internetSecurityLabel;
        }

        public void setItemsBlockedSuffix(String itemsBlockedSuffix)
        {
            this.itemsBlockedSuffix = itemsBlockedSuffix;
        }

        public void setProtectionLevelLabel(String protectionLevelLabel)
        {
            this.protectionLevelLabel = protectionLevelLabel;
        }

        public void setProtectionLevelValuePrefix(String protectionLevelValuePrefix)
        {
            this.protectionLevelValuePrefix = protectionLevelValuePrefix;
        }

        @Override
        public boolean getUsesWiFi()
        {
            return true;
        }

    }

    public static class ValroVoFeatureUIConfig extends BaseFeatureUIConfig
    {
        private boolean hideDoNotWarnListPrompt;
        private boolean hideSettingProtectSecureWifis;
        private boolean hideSettingServerRegion;

        public ValroVoFeatureUIConfig()
        {
            // Passes the secure keys to the base class; the three hide flags stay false on either
            // constructor.
            this(CustomizableStrings.secureFeatureTitle.name(), CustomizableStrings.secureFeatureName.name(), CustomizableStrings.secureFeatureDescription.name());
            this.hideDoNotWarnListPrompt = false;
            this.hideSettingProtectSecureWifis = false;
            this.hideSettingServerRegion = false;
        }

        public ValroVoFeatureUIConfig(String featureTitle, String featureName, String description)
        {
            super(featureTitle, featureName, description);
        }

        public boolean isHideDoNotWarnListPrompt()
        {
            return this.hideDoNotWarnListPrompt;
        }

        public boolean isHideSettingProtectSecureWifis()
        {
            return this.hideSettingProtectSecureWifis;
        }

        public boolean isHideSettingServerRegion()
        {
            return this.hideSettingServerRegion;
        }

        public void setHideDoNotWarnListPrompt(boolean hideDoNotWarnListPrompt)
        {
            this.hideDoNotWarnListPrompt = hideDoNotWarnListPrompt;
        }

        public void setHideSettingProtectSecureWifis(boolean hideSettingProtectSecureWifis)
        {
            this.hideSettingProtectSecureWifis = hideSettingProtectSecureWifis;
        }

        public void setHideSettingServerRegion(boolean hideSettingServerRegion)
        {
            this.hideSettingServerRegion = hideSettingServerRegion;
        }

        @Override
        public boolean getUsesWiFi()
        {
            return true;
        }
    }

    public static class WifiBoostFeatureUIConfig extends BaseFeatureUIConfig
    {

        private boolean hideSettingWifiBoostPolicy;

        public WifiBoostFeatureUIConfig()
        {
            // Passes the bond keys to the base class; hideSettingWifiBoostPolicy stays false on
            // either constructor.
            this(CustomizableStrings.bondFeatureTitle.name(), CustomizableStrings.bondFeatureName.name(), CustomizableStrings.bondFeatureDescription.name());
            this.hideSettingWifiBoostPolicy = false;
        }

        public WifiBoostFeatureUIConfig(String htUIFeatureTitle, String htUIFeatureName, String htUIFeatureDescription)
        {
            super(htUIFeatureTitle, htUIFeatureName, htUIFeatureDescription);
        }

        public boolean isHideSettingWifiBoostPolicy()
        {
            return this.hideSettingWifiBoostPolicy;
        }

        public void setHideSettingWifiBoostPolicy(boolean hideSettingWifiBoostPolicy)
        {
            this.hideSettingWifiBoostPolicy = hideSettingWifiBoostPolicy;
        }

        @Override
        public boolean getUsesWiFi()
        {
            return true;
        }
    }

}
