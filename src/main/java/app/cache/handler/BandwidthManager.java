/*
 * Estimates savings from throttled rates and orders handles through a FIFO wait queue. adjust
 * scales the measured bandwidth by a global multiplier, binary-searches the sorted throttledRates
 * for the largest rate not above it, and compares that rate with one derived from its first
 * argument. Byte counts per index live in recordedBytes under bytesLock, while markDirty,
 * removeAccount and isEnabled share waitQueue under queueLock. applyConfig, also reached through
 * reset, rebuilds managedConfigs and installs the sorted rates that adjust's search needs.
 */
package app.cache.handler;

import app.agent.CacheTuner;
import app.agent.EffectiveBitrateConfig;
import app.cache.config.collection.IntSparseArray;
import app.preferences.PreferenceService;

import com.velledex.common.config.BandwidthManagedRequestConfig;
import com.velledex.common.config.BandwidthManagementConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;

import org.slf4j.Logger;

public class BandwidthManager implements CacheTuner {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(
          BandwidthManager.class.getSimpleName());

  public final Object bytesLock = new Object();
  public final List<String> throttledPatterns = new ArrayList<>();
  public final IntSparseArray<Long> recordedBytes = new IntSparseArray<>();
  /**
   * Handles waiting their turn, oldest first; every access holds queueLock, and markDirty keeps
   * each handle in it at most once.
   */
  public final Queue<Integer> waitQueue = new LinkedList<>();
  public final Object queueLock = new Object();
  public final double bandwidthMultiplier = MoboConfigInstance.get()
          .getGlobal().getBandwidthMultiplier();
  public final PreferenceService preferences;
  public final AppIdResolver appIdResolver;
  /**
   * Ascending once applyConfig has sorted it, which the binary search in adjust relies on; empty
   * until a config with rates is applied.
   */
  public int[] throttledRates = {};
  public final List<EffectiveBitrateConfig> managedConfigs = new ArrayList<>();
  
  @Inject
  public BandwidthManager(PreferenceService preferences, AppIdResolver appIdResolver) {
    this.preferences = preferences;
    this.appIdResolver = appIdResolver;
  }

  /**
   * Returns the extra bytes the selected rate implies beyond bytesIn. Example: accountUid 1250
   * gives 10.0, and a chosen rate of 20 gives a ratio of 2.0, so bytesIn 300 yields savings of
   * 300. A ratio of 1.0 or less yields 0.
   */
  @Override
  public long adjust(int accountUid, double bytesPerSec, long bytesIn) {
    long savings = 0L;
    // Floating-point division keeps the fractional part, e.g. 1500 * 8 / 1000.0 = 12.0, and
    // 100 * 8 / 1000.0 = 0.8.
    double maxThrottledBytesPerSecond = accountUid * 8 / 1000.0;
    // A zero or negative value skips the calculation, which returns 0 and avoids dividing by zero
    // below.
    if (maxThrottledBytesPerSecond > 0.0) {
      double multiplier = bytesPerSec * bandwidthMultiplier;
      int videoBitrateBytesPerSecond = 0;
      boolean isFound = false;
      
      // binary search for the largest rate not above the multiplied bandwidth
      int low = 0;
      int high = throttledRates.length - 1;
      while (low <= high) {
          // Subtraction binds tighter than the shift, so this is (high - low) / 2 + low, which
          // cannot overflow the way (low + high) / 2 can.
          final int mid = (high - low >> 1) + low;
          if (multiplier < throttledRates[mid]) {
              high = mid - 1;
          } else {
              low = mid + 1;
              // Each step that finds a rate at or below the multiplier records it and searches
              // higher, so the last one recorded is the largest fit. With rates {10, 25, 50} and
              // multiplier 30: mid 1 gives 25 and low 2, then mid 2 gives 50 > 30 and high 1,
              // leaving 25.
              videoBitrateBytesPerSecond = throttledRates[mid];
              isFound = true;
          }
      }

      // When every rate exceeds the multiplier, the smallest rate is used; with an empty rates
      // array the rate stays 0 and no savings are reported.
      if (!isFound && throttledRates.length > 0) {
        videoBitrateBytesPerSecond = throttledRates[0];
      }

      double ratio = videoBitrateBytesPerSecond / maxThrottledBytesPerSecond;
      if (ratio > 1.0) {
        savings = (long) (ratio * bytesIn - bytesIn);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Get video savings"
                  + ", bandwidth: " + bytesPerSec
                  + ", multipliedBandwidth: "
                  + bytesPerSec * bandwidthMultiplier
                  + ", maxThrottledBytesPerSecond: "
                  + maxThrottledBytesPerSecond
                  + ", videoBitrateBytesPerSecond: "
                  + videoBitrateBytesPerSecond
                  + ", bytesIn: " + bytesIn + ", savings: " + savings);
        }
      }
    }
    
    return savings;
  }

  @Override
  public void setSize(int idx, long size) {
    synchronized (bytesLock) {
      recordedBytes.put(idx, size);
    }
  }

  @Override
  public List<EffectiveBitrateConfig> listEntries() {
    return managedConfigs;
  }

  /**
   * Removing the head lets the next queued handle pass isEnabled; removing a handle that is not
   * queued changes nothing and logs nothing.
   */
  @Override
  public void removeAccount(int idx) {
    boolean isRemoved;
    synchronized (queueLock) {
      isRemoved = waitQueue.remove(Integer.valueOf(idx));
      @SuppressWarnings("unused")
	boolean isEmpty = waitQueue.isEmpty();
    }

    if (isRemoved && LOG.isTraceEnabled()) {
      LOG.trace("Removed handle from wait queue: " + idx);
    }
  }

  /**
   * Reads the sparse array's keys, values and size directly, treating a missing key or a DELETED
   * slot as 0.
   */
  @Override
  public long getSize(int idx) {
    Long size;
    synchronized (bytesLock) {
      IntSparseArray<Long> bytes = this.recordedBytes;
      int index = IntSparseArray.binarySearch(bytes.keys, 0, bytes.size, idx);
      Object value;
      if (index >= 0 && bytes.values[index] != IntSparseArray.DELETED) {
        value = bytes.values[index];
      } else {
        value = null;
      }
      size = (Long) value;
    }
    
    return size == null ? 0L : size;
  }

  /**
   * The contains check and the offer share one lock, so two concurrent calls for the same handle
   * add it only once.
   */
  @Override
  public void markDirty(int idx) {
    boolean isSet;
    synchronized (queueLock) {
      boolean isExists = waitQueue.contains(idx);
      isSet = !isExists;
      if (isSet) {
        @SuppressWarnings("unused")
        boolean isEmpty = waitQueue.isEmpty();
        waitQueue.offer(idx);
      }
    }

    if (isSet && LOG.isTraceEnabled()) {
      LOG.trace("Added handle to wait queue: " + idx);
    }
  }

  /**
   * Example: with queue [4, 7], isEnabled(4) is true and isEnabled(7) is false until 4 is removed.
   */
  @Override
  public boolean isEnabled(int idx) {
    boolean allowedNext;
    Integer nextAllowed;
    synchronized (queueLock) {
      nextAllowed = waitQueue.peek();
      allowedNext = nextAllowed == null || nextAllowed == idx;
    }

    if (LOG.isTraceEnabled()) {
      LOG.trace("Allow waiting handle (id=" + idx + ")? "
              + allowedNext + " nextAllowed=" + nextAllowed);
    }
    return allowedNext;
  }

  @Override
  public void reset() {
    applyConfig(MoboConfigInstance.get().getGlobal());
  }

  public void applyConfig(GlobalConfig config) {
    Set<String> enabledConfigs = this.preferences
            .getStringSet(MelvinorPreference.ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS);
    // Clearing first means repeated calls, such as from reset, replace the entries instead of
    // adding duplicates.
    managedConfigs.clear();
    
    if (config.getBandwidthManagement() != null) {
      for (BandwidthManagementConfig bwConfig
      		: config.getBandwidthManagement().values()) {
        if (enabledConfigs.contains(bwConfig.getName())
                && bwConfig.getManaged() != null) {
          LOG.info("Added bandwidth mgmt config: " + bwConfig.getName());
          for (BandwidthManagedRequestConfig requestConfig : bwConfig.getManaged()) {
            // A request config whose app cannot be resolved is skipped on its own while the others
            // are still added; a null app gives a null app id.
            try {
              managedConfigs.add(new EffectiveBitrateConfig(
              		bwConfig.getName(),
              		bwConfig.getMaxKbps(),
                  requestConfig.getApp() == null ? null : appIdResolver
                          .resolveAppId(requestConfig.getApp()),
                  requestConfig.getDomains(),
                  requestConfig.getContentTypes(),
                  bwConfig.getExcluded().getContentTypes(),
                  bwConfig.getExcluded().getDomains()));
            } catch (NotFoundException e) { /**/ }
          }
        }
      }
    }

    if (config.getThrottledContentTypes() != null) {
      for (String pattern : config.getThrottledContentTypes()) {
        try {
          throttledPatterns.add(pattern);
        } catch (PatternSyntaxException e) {
          LOG.warn("Invalid pattern: " + pattern);
        }
        LOG.info("Adding throttled content type: " + pattern);
      }
    }

    int[] throttledRates = config.getThrottledRates();
    
    // A null or empty array keeps the previous rates, so adjust still has a sorted array to
    // search.
    if (throttledRates == null || throttledRates.length == 0) {
      LOG.warn("setThrottledRates failed because of null or empty array passed.");
    } else {
      this.throttledRates = throttledRates;
      Arrays.sort(this.throttledRates);
    }
  }
}
