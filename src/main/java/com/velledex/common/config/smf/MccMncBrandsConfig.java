/*
 * Holds MccMncBrand entries, a brand override string and a supported-brand array. getMccMnc,
 * isConfiguredBrand and toString each walk the mccMncBrands array in order, so they see whatever
 * array the setter last stored. SMF_BRANDS maps a name to one of its four constants.
 */
package com.velledex.common.config.smf;

import com.velledex.common.config.MccMncBrand;
import com.velledex.common.config.MoboConfigBase;

import app.preferences.StringUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MccMncBrandsConfig implements MoboConfigBase {

    public enum SMF_BRANDS {
        SPR,
        BST,
        MAG,
        DSH;

        /**
         * Returns the first constant, in declaration order, whose name StringUtils.matches accepts
         * against the given name, or null when none does, so callers must handle null.
         */
        public static SMF_BRANDS getBrand(String name) {
            for (SMF_BRANDS b : SMF_BRANDS.values()) {
                if (StringUtils.matches(b.name(), name)) {
                    return b;
                }
            }
            return null;
        }
    }

    private String brandOverride = "";

    private String[] supportedBrands = new String[]{};

    /**
     * Defaults to an empty array, so the methods below yield an empty list, false and an empty
     * string until entries are set; storing null here makes those loops throw
     * NullPointerException.
     */
    public MccMncBrand[] mccMncBrands = new MccMncBrand[]{};

    public String getBrandOverride() {
        return brandOverride;
    }

    /**
     * Builds a new list on each call, keeping entry order and any duplicate mccmnc values.
     */
    public List<String> getMccMnc() {
        List<String> mccmncList = new LinkedList<>();
        for (MccMncBrand b : mccMncBrands) {
            mccmncList.add(b.getMccmnc());
        }
        return mccmncList;
    }

    /**
     * Returns a fixed-size view backed by the array, so set() on the list writes into
     * mccMncBrands.
     */
    public List<MccMncBrand> getMccMncBrands() {
        return Arrays.asList(mccMncBrands);
    }

    public String[] getSupportedBrands() {
        return supportedBrands;
    }

    /**
     * Stops at the first entry whose brand matches brandCode or, when mccMncList is non-null,
     * whose mccmnc is in that list; e.g. one entry with brand X and mccmnc 111, asked with
     * brandCode Y and list [111], gives true by the second test.
     */
    public boolean isConfiguredBrand(String brandCode, List<String> mccMncList) {
        boolean configuredBrand = false;
        for (MccMncBrand b : mccMncBrands) {
            if (StringUtils.matches(b.getBrand(), brandCode)
                    || (mccMncList != null && mccMncList.contains(b.getMccmnc()))) {
                configuredBrand = true;
                break;
            }
        }

        return configuredBrand;
    }

    public void setBrandOverride(String brandOverride) {
        this.brandOverride = brandOverride;
    }

    public void setMccMncBrands(MccMncBrand[] mccMncBrands) {
        this.mccMncBrands = mccMncBrands;
    }

    public void setSupportedBrands(String[] supportedBrands) {
        this.supportedBrands = supportedBrands;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (MccMncBrand mccMncBrand : mccMncBrands) {
            sb.append(" brand: ");
            sb.append(mccMncBrand.getBrand());
            sb.append(" mccmnc: ");
            sb.append(mccMncBrand.getMccmnc());
            sb.append(" email: ");
            sb.append(mccMncBrand.getPrEmail());
            sb.append(" gid1: ");
            sb.append(mccMncBrand.getGid1());
        }

        return sb.toString();
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
