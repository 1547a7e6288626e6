/*
 * Applies one batch of file records to an account's cache size on a background thread, as queued
 * by clearUidCache. It adds the byte change from computeNewBytes to the size held in
 * owner.accountSizes, saves the records, and then compares the total with the quota (getCacheMax
 * in MiB) plus 5%. At or above that, trimToLimit deletes files down to 90% of the overfill limit
 * and their keys are removed from the usage database; below it, only the warning threshold is
 * checked.
 */
package app.agent;

import com.velledex.common.database.accounts.Account;

import app.cache.CacheDirectories;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

//
// Task for updating cache usage info
//
public class CacheUpdateTask
    implements Runnable
{
    public final Account account;
    public final Set records;

    public final BaseCacheUsage owner;

    public CacheUpdateTask(BaseCacheUsage owner, Account account, Set records)
    {
        this.owner = owner;
        this.account = account;
        this.records = records;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public void run()
    {
        Logger logger = BaseCacheUsage.logger;
        try {
            String accountDir = CacheDirectories.getAccountDirectory(account.getUid());
            File dir = new File(accountDir);

            Long al = owner.accountSizes.get(account.getUid());
            // A missing size counts as 0, so an account not yet analyzed starts from just the new
            // bytes.
            long originalAccountSize = al == null ? 0 : al.longValue();

            // Reconcile the new entries with the ones in the database
            long newBytes = owner.computeNewBytes(account, records);
            // computeNewBytes reads the stored entries, so it runs before saveUsageRecords writes
            // the new records.
            long updatedAccountSize = originalAccountSize + newBytes;
            owner.accountSizes.put(account.getUid(), updatedAccountSize);

            // Update database with current record set
            owner.saveUsageRecords(account.getUid(), records);

            long maxCacheLimit = account.getCacheMax() * 1024L * 1024L;
            long overflow = maxCacheLimit + (maxCacheLimit / 20); // Calculate the 5% overfill


            if (logger.isDebugEnabled()) {
                logger.debug("Cache update: max=" + overflow + " acct=" + account + " newBytes=" + newBytes
                    + " newTotal=" + updatedAccountSize + " path=" + dir);
            }

            // Delete files of the account to get the account size under allocation
            if (updatedAccountSize >= overflow) {
                // For a 100 MiB quota: limit 104857600, overflow 110100480, trim target 110100480
                // - 11010048 = 99090432 bytes, about 94.5% of the quota.
                maxCacheLimit = overflow - (overflow / 10); // clean 10% below the overfill limit
                // A one-element array so trimToLimit can hand back the size left after deleting.
                long[] accountSize = new long[] {updatedAccountSize};
                List<String> deletedFiles = owner.trimToLimit(account, accountSize, maxCacheLimit, updatedAccountSize);

                if (!deletedFiles.isEmpty()) {
                    owner.usageSource.deleteEntries(account.getUid(), deletedFiles);
                }

                logger.warn("Cache update: updatedAccountSize=" + accountSize[0] + " maxCacheLimit=" + maxCacheLimit);
            } else {
                // Passing both sizes makes the warning fire only when this update crosses the
                // threshold.
                BaseCacheUsage.checkCacheWarning(account, originalAccountSize, updatedAccountSize);
            }
        } catch (Exception e) {
            logger.error("Error updating BaseCacheUsage", e);
        }
    }
}
