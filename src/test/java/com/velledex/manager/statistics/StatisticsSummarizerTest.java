package com.velledex.manager.statistics;

import static org.junit.Assert.assertEquals;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.manager.statistics.AccountStat;
import com.velledex.common.manager.statistics.ObjectStat;
import com.velledex.common.manager.statistics.PageStat;
import com.velledex.common.manager.statistics.StatKey;
import com.velledex.common.manager.statistics.Statistic;
import com.velledex.common.manager.statistics.StatisticResult;
import java.util.LinkedList;
import org.junit.Test;

/**
 * Usage statistics: results from StatisticsCollector are summed into interval
 * buckets per kind, connectivity and cache state.
 */
public class StatisticsSummarizerTest {

    private static StatisticResult result(StatKey key, boolean cached, long... bytes) {
        AccountStat account = new AccountStat(7, "http://site/", ConnectionType.WIFI);
        account.setUsedCache(cached);
        account.setIsAccountOnline(true);
        key.setAccountStat(account);
        LinkedList<Statistic> list = new LinkedList<>();
        for (long b : bytes) {
            Statistic s = new Statistic();
            s.setStartTimeMillis(1_000_000L);
            s.setEndTimeMillis(1_000_250L);
            s.addStatValue("bytes", Long.toString(b));
            list.add(s);
        }
        StatisticResult r = new StatisticResult();
        r.setStatKey(key);
        r.setStatisticList(list);
        return r;
    }

    @Test
    public void objectsOfOneKindShareABucketPagesCountOnce() {
        StatisticsSummarizer summarizer = new StatisticsSummarizer();
        summarizer.aggregate(result(new ObjectStat(1L), false, 100, 300));
        summarizer.aggregate(result(new ObjectStat(2L), false, 50));
        summarizer.aggregate(result(new ObjectStat(3L), true, 10));
        summarizer.aggregate(result(new PageStat(4L), false, 999, 999));

        assertEquals(3, summarizer.seriesByKey.size());
        StatisticsSummarizer.StatBucket miss = summarizer.seriesByKey.get(new StatisticsSummarizer.SeriesKey(
                StatisticsSummarizer.StatType.OBJECT, StatisticsSummarizer.Connectivity.ONLINE,
                StatisticsSummarizer.Cached.CACHE_MISS, null, "http://site/", "WIFI")).lastBucket;
        assertEquals(3, miss.count);
        assertEquals(450, miss.totalSize);
        assertEquals(300, miss.maxSize);
        assertEquals(750, miss.totalTime);
        StatisticsSummarizer.StatBucket page = summarizer.seriesByKey.get(new StatisticsSummarizer.SeriesKey(
                StatisticsSummarizer.StatType.PAGE, StatisticsSummarizer.Connectivity.ONLINE,
                StatisticsSummarizer.Cached.CACHE_MISS, null, "http://site/", "WIFI")).lastBucket;
        assertEquals(1, page.count);
    }
}
