/*
 * Holds the feature list from a feature-info response and defines the three feature-info states.
 */
package com.velledex.common.billing.provider.smf;

import java.util.List;

public class SmfFeatureInfo
{
    public enum SmfFeatureInfoStatus
    {
        ACTIVE, TRIAL_EXPIRED, INACTIVE
    }

    public List<String> features;

    /**
     * Only the features list is stored; the status, trial and saan arguments are accepted and not
     * kept.
     */
    public SmfFeatureInfo(String status,
                          Boolean trialMode,
                          String trialExpirationDate,
                          SmfFeatureInfoStatus saanStatus,
                          List<String> features) 
    {

        this.features = features;
    }
}
