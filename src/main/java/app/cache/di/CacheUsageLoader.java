/*
 * Fills a usage text view with the number of requests served from cache and the total savings. It
 * reads the domain statistics store and a Wi-Fi report session built from the screen's providers.
 * The store is opened before reading and checked in finally, and the view is updated by posting to
 * it.
 */
package app.cache.di;

import android.content.Context;
import android.widget.TextView;

import com.melvinor.boost.valrovo.R;
import com.melvinor.welviza.preload.DataOptimizerMainScreenImpl;

import app.client.MessageTable;
import app.cache.sqlstore.BaseDao;
import app.cache.sqlstore.DomainTotalStatisticDao;
import app.di.WifiReportUtils;

public class CacheUsageLoader implements Runnable {

    public final DataOptimizerMainScreenImpl screen;
    public final TextView usageView;

    public CacheUsageLoader(DataOptimizerMainScreenImpl screen,TextView usageView) {
        this.screen = screen;
        this.usageView = usageView;
    }
    @Override
    public void run() {
        String cacheData = new String();
        String stringToFormat = screen.getResources().getString(R.string.data_optimizer_savings);
        final MessageTable folders = screen.repositories.getDomainStatistics();
        try {
            ((BaseDao) folders).openDatabase();
            int requests = ((DomainTotalStatisticDao) folders).getTotalRequestsServedFromCache(true);
            Context applicationContext = screen.getApplicationContext();
            String totalSavings = WifiReportUtils.sumDomainSavings(WifiReportUtils.createReportSession(applicationContext, screen.preferences, screen.repositories, screen.statsProvider, screen.flowCallback, screen.locationProvider));
            // The view changes only when at least one request was served; at zero it keeps its
            // current text.
            if (requests > 0) {
                // Each replaceFirst fills the next question mark: with 42 requests and savings
                // text S, the template "? requests, ? saved" becomes "42 requests, S saved".
                cacheData = stringToFormat.replaceFirst("\\?", String.valueOf(requests)).replaceFirst("\\?", totalSavings);
                final String text = cacheData;
                // Skips the update once the screen is destroyed; setText goes through post so that
                // it runs on the view's UI thread.
                if (!screen.destroyed) {
                    usageView.post(new Runnable() {
                        @Override
                        public void run() {
                            usageView.setText(text);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, leaving the text unchanged.
            DataOptimizerMainScreenImpl.log.error("loadCacheUsage error", e);
        } finally {
            ((BaseDao) folders).checkDatabase();
        }
    }
}
