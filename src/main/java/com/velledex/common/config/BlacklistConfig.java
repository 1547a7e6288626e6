/*
 * Holds the blacklist settings: enabled and available flags, a category bitmask, and three arrays
 * that map database category names onto the three bit-flag categories of the enum.
 * getBlacklistCategories turns the enabled flag and level read from PreferenceService into one
 * deduplicated list of database names. mapDbCategory goes the other way, from one database name to
 * its enum value. validate rejects a configuration that is enabled but not available.
 */
package com.velledex.common.config;

import com.velledex.utilities.MelvinorPreference;

import app.preferences.PreferenceService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Configuration for blacklisting
 */
public class BlacklistConfig implements MoboConfigBase {
    private static final long serialVersionUID = -1442209710872066543L;
    
    /**
     * BlacklistCategories provide the ability to determine which
     * blacklist categories should be filtered.
     */
    public enum BlacklistCategories {
        /**
         * Each value is a distinct single bit, so the categories combine into one mask by OR or
         * addition; NONE is zero and adds nothing.
         */
        CATEGORY_NONE(0x0000),
        CATEGORY_MALWARE(0x0001),
        CATEGORY_PHISHING(0x0002),
        CATEGORY_PORN(0x0004);
        
        /**
         * @param categoryList collection of categories found in DB
         * @return a bitfield representing which categories are present in the DB value.
         */
        public static int getEnabledCategories(Set<String> categoryList) {
            int enabledCategories = CATEGORY_NONE.getValue();
            
            // A null or empty set yields 0, the same as CATEGORY_NONE.
            if (null == categoryList || categoryList.isEmpty()) {
                return enabledCategories;
            }
            
            // Each entry is parsed as an integer and compared with the three flag values, so {"1",
            // "4"} gives 1 + 4 = 5; text that is not a number, or matches no flag, adds zero.
            for (String category : categoryList) {
                int incValue = CATEGORY_NONE.getValue();
                
                if (CATEGORY_MALWARE.isEqual(category)) {
                    incValue = CATEGORY_MALWARE.getValue();
                } else if (CATEGORY_PHISHING.isEqual(category)) {
                    incValue = CATEGORY_PHISHING.getValue();
                } else if (CATEGORY_PORN.isEqual(category)) {
                    incValue = CATEGORY_PORN.getValue();
                }
                
                enabledCategories += incValue;
            }
            
            return enabledCategories;
        }
        
        
        
        private final int value;
        
        private BlacklistCategories(int value) { this.value = value; }
        
        public int getValue() {
            return value;
        }
        
        /**
         * True when every bit of this category is set in the mask: for mask 3, MALWARE (3 & 1 ==
         * 1) and PHISHING (3 & 2 == 2) are enabled but PORN (3 & 4 == 0) is not. NONE is zero and
         * so counts as enabled for any mask.
         */
        public boolean isCategoryEnabled(int categoryValue) {
            return (categoryValue & this.value) == this.value;
        }
        
        public boolean isEqual(String valueString) {
            boolean isSame = false;
            
            // Integer.valueOf throws NumberFormatException for null or non-numeric text; the catch
            // turns that into false instead of letting it propagate.
            try {
                int valueInt = Integer.valueOf(valueString);
                
                isSame = (valueInt == this.value);
            } catch (Exception e) {
                // Type mismatch or num fmt exception
            }
            
            return isSame;
        }
    }
    
    // flag to state whether or not to enable blacklists
    private boolean enabled = true;
    
    /** 
     * true if there are blacklists available on the client
     */
    private boolean available = true;
    
    // indicating the total blacklist categories against which to check the requests
    private int blacklistCategory = 3; // default is malware|phishing
    
    // Default partitions for mapping malware/phishing/porn categories from database
    private String[] malwareCategories = { "malware" };
    /**
     * Empty by default, so the phishing bit adds no names in getBlacklistCategories until this
     * array is set.
     */
    private String[] phishingCategories = {};
    private String[] pornCategories = { "porn" };
    
    private long temporaryTTL = 60;
    
    // flag to state whether to conditionally check the blacklists
    private boolean enableRequestLevelBlacklist = true;
    
    
    /**
     * Returns true if category is one of the entries of categoryList.
     */
    private boolean isInCategory(String category, String[] categoryList) {
        if (null != categoryList) {
            for (String catName : categoryList) {
                // category must not be null whenever the list is non-null, because equals is
                // called on it.
                if (category.equals(catName)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    
    /**
     * Gets all the enabled blacklist categories based on settings.
     * 
     * @param prefs current active preferences
     */
    public String[] getBlacklistCategories(PreferenceService prefs)
    {
        // Using a set drops names that appear in more than one of the three arrays.
        Set<String> cats = new HashSet<String>();
        
        // The preferences decide which categories apply, not the enabled and blacklistCategory
        // fields; when the preference is off the result is an empty array.
        if (prefs.getBoolean(MelvinorPreference.BLACKLIST_ENABLED))
        {
            int level = prefs.getInt(MelvinorPreference.BLACKLIST_LEVEL);
            
            if (BlacklistCategories.CATEGORY_MALWARE.isCategoryEnabled(level)) {
                cats.addAll(Arrays.asList(getMalwareCategories()));
            }
            
            if (BlacklistCategories.CATEGORY_PHISHING.isCategoryEnabled(level)) {
                cats.addAll(Arrays.asList(getPhishingCategories()));
            }
            
            if (BlacklistCategories.CATEGORY_PORN.isCategoryEnabled(level)) {
                cats.addAll(Arrays.asList(getPornCategories()));
            }
        }
        
        return cats.toArray(new String[0]);
    }
    
    public int getBlacklistCategory() {
        return blacklistCategory;
    }
    
    /**
     * A null array is replaced by an empty one, so Arrays.asList in getBlacklistCategories never
     * receives null; otherwise the stored array itself is returned, not a copy.
     */
    public String[] getMalwareCategories() {
        if (malwareCategories == null) {
            return new String[0];
        }
        
        return malwareCategories;
    }


    public String[] getPhishingCategories() {
        if (phishingCategories == null) {
            return new String[0];
        }
        
        return phishingCategories;
    }


    public String[] getPornCategories() {
        if (pornCategories == null) {
            return new String[0];
        }
        
        return pornCategories;
    }
    
    public long getTemporaryTTL() {
        return temporaryTTL;
    }
    
    public boolean isAvailable() {
        return available;
    }
    
    public boolean isEnableRequestLevelBlacklist() {
        return enableRequestLevelBlacklist;
    }



    public boolean isEnabled() {
        return enabled;
    }


    /**
     * Porn is checked before phishing, so a name in both lists maps to PORN. Any name in neither
     * list, unknown ones included, falls back to MALWARE without malwareCategories being
     * consulted.
     */
    public BlacklistCategories mapDbCategory(String category) {
        if (isInCategory(category, pornCategories)) {
            return BlacklistCategories.CATEGORY_PORN;
        }
        else if (isInCategory(category, phishingCategories)) {
            return BlacklistCategories.CATEGORY_PHISHING;
        }
        
        return BlacklistCategories.CATEGORY_MALWARE;
    }
    
    public void setAvailable(boolean available) {
        this.available = available;
    }
    
    public void setBlacklistCategory(int blacklistCategory) {
        this.blacklistCategory = blacklistCategory;
    }
    
    public void setEnableRequestLevelBlacklist(boolean enableRequestLevelBlacklist) {
        this.enableRequestLevelBlacklist = enableRequestLevelBlacklist;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setMalwareCategories(String[] malwareCategories) {
        this.malwareCategories = malwareCategories;
    }
    
    
    public void setPhishingCategories(String[] phishingCategories) {
        this.phishingCategories = phishingCategories;
    }
    
    public void setPornCategories(String[] pornCategories) {
        this.pornCategories = pornCategories;
    }
    
    public void setTemporaryTTL(long temporaryTTL) {
        this.temporaryTTL = temporaryTTL;
    }
    
    
    /**
     * Only the combination of enabled and not available is rejected; no other field is checked
     * here.
     */
    public void validate() throws IllegalArgumentException {
        if (this.enabled && !this.available) {
            throw new IllegalStateException("BlacklistConfig cannot be enabled but not available");
        }
    }
    
}
