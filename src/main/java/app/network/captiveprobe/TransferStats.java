/*
 * Holds a transfer's timing and byte counters in public fields and defines no methods; the
 * constructor sets only the logger, chunk size, capacity and pool, leaving counters at zero and
 * flags false.
 */
package app.network.captiveprobe;

import app.agent.CacheTuner;

import org.slf4j.Logger;

/**
 * Transfer statistics
 */
public class TransferStats {
    public final CacheTuner pool;
    public final Logger     log;
    public final int        chunkSize;
    public final int        capacity;
    public long             waitMillis     = 0;
    public long             connectMillis  = 0;
    public long             sentBytes      = 0;
    public long             receivedBytes  = 0;
    public long             cachedBytes;
    public long             headerBytes;
    public long             bodyBytes;
    public long             startTime;
    public boolean          headersDone;
    public boolean          bodyDone;

    public TransferStats(Logger log, int chunkSize, int capacity, CacheTuner pool) {
        this.log   = log;
        this.pool  = pool;
        this.chunkSize = chunkSize;
        this.capacity  = capacity;
    }
}
