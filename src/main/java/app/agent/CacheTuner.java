package app.agent;

import java.util.List;

/**
 * Per-account cache size tuning.
 */
public interface CacheTuner
{

    void reset();

    /**
     * @param acuid UID of the account
     */
    void markDirty(int acuid);

    /**
     * Adjust effective size by the given file size change.
     * 
     * @param acctUid the account whose size should be adjusted
     * @param adjustmentFactor factor to apply
     * @param fileSizeDelta the change in file size
     * @return the resulting size
     */
    public long adjust(int acctUid, double adjustmentFactor, long fileSizeDelta);

    /**
     * @param acctUid
     */
    void removeAccount(int acctUid);

    /**
     * @param acuid UID of the account
     * @return true if enabled
     */
    boolean isEnabled(int acuid);

    /**
     * @param acctUid
     * @return the size in bytes
     */
    long getSize(int acctUid);

    /**
     * @param acctUid
     * @param size
     */
    void setSize(int acctUid, long size);

    /**
     * @return a list of {@link EffectiveBitrateConfig} currently managed
     */
    List<EffectiveBitrateConfig> listEntries();

}
