/*
 * Draws a bar chart of savings for the last four weeks. The task from getLoadTask runs in the
 * background, sums the savings records for each week into one bar of an XYSeries, and builds
 * month/day labels. When it finishes on the main thread it hands these to drawBarChart, and only
 * while the fragment is still attached. In site mode the records are filtered by the entry's
 * referer domain; otherwise they are selected by its stat source alone.
 */
package app.daltavel;

import android.content.Context;
import android.os.AsyncTask;

import com.velledex.common.datausage.Utils;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;

import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.client.MailStore;
import app.cache.sqlstore.BaseDao;
import usage.stats.UsageRecord;
import app.di.DirectoryReaderFactoryImpl;
import app.chart.StatsRequest;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.XYSeries;

public class WeeklyStatsTab extends SavingsFragment
{

	@Override
	public String getSavedSuffix() {
		// Suffix shown after the savings figure.
		return new String("per week");
	}
	
	@Override
    public int getXAxisMin() {
        // Together with getXAxisMax this leaves one empty slot on each side of the bars at x = 0
        // to 3.
        return -1;
    }
	@Override
    public int getXAxisMax() {
        return 4;
    }
	
	@Override
	public AsyncTask<Context, Void, Void> getLoadTask() {
	    // A new task is returned on every call, because an AsyncTask can run only once.
	    return new LoadStatsTask();
	}
	
	public class LoadStatsTask extends AsyncTask<Context, Void, Void>
    {
        // Called on background thread, don't do ui
        @Override
        public Void doInBackground(Context... params)
        {
            PreferencesManager preferencesManager = null;
            AccountManager accountManager;
            try
            {
                // If either getter throws, accountManager becomes null. preferencesManager stays
                // null only when the first getter failed.
                preferencesManager = cacheHelper.getPreferencesManager();
                accountManager = cacheHelper.getAccountManager();
            }
            catch (RuntimeException e)
            {
                accountManager = null;
            }
            // The new object is not kept; everything below uses the repositories directly.
            new StatsRequest(
            		repositories.getUserStatistics(), repositories.getMonthlyStatistics(), repositories.getDomainStatistics(), 
            		repositories.getResourceStatistics(), repositories.getResponseHashes(), domainStore.getSchemaTable(), 
                    preferencesManager, 
                    accountManager,
                    new DirectoryReaderFactoryImpl(), modeManager, getActivity(), cacheStore);

            AcctDomain statsSource = acctDomain;
            boolean siteMode = modeManager.getBoolean(MelvinorPreference.GUI_PER_SITE_SHOWING);
            
            // boundaries of the last four weeks, ending now
            List<Long> endTimes = new ArrayList<Long>();
            // Five boundaries define four consecutive intervals, from oldest to newest, with the
            // last one ending at the current time.
            endTimes.add(Utils.adjustedTimeMillis(null, null, -4, null, 0, 0, 0, 0));
            endTimes.add(Utils.adjustedTimeMillis(null, null, -3, null, 0, 0, 0, 0));
            endTimes.add(Utils.adjustedTimeMillis(null, null, -2, null, 0, 0, 0, 0));
            endTimes.add(Utils.adjustedTimeMillis(null, null, -1, null, 0, 0, 0, 0));
            endTimes.add(System.currentTimeMillis());
            
            // Created with one slot per boundary; getY(i) below expects a point to exist already
            // at each bar index.
            XYSeries series = StatsRequest.createSeries(statsSource.getRefererDomain(), endTimes.size());
            
            try
            {
                MailStore source = repositories.getUserStatistics();
                try
                {
                    ((BaseDao) source).openDatabase();

                    // Bar i covers the records between boundary i and boundary i+1.
                    for(int i=0; i < (endTimes.size() - 1); i++)
                    {
                        List<UsageRecord> records = new ArrayList<UsageRecord>();
                        if (!siteMode) {
                            records = source.listByKeyRange( statsSource.getStatSource(), endTimes.get(i), endTimes.get(i+1) );
                        } else {
                            records = source.listFiltered( statsSource.getRefererDomain(), statsSource.getStatSource(), endTimes.get(i), endTimes.get(i+1) );
                        }

                        // sum the week's records into the bar at index i
                        for (UsageRecord rec: records) {
                            // XYSeries.add(index, x, y) inserts at index i and pushes the old
                            // point to i+1, which remove then drops, so the bar is replaced. For
                            // example 10 plus a savings of 5 leaves (i, 15).
                            double previous = series.getY(i);
                            series.add(i, i, previous + rec.getSavings());
                            series.remove(i+1);
                        }
                    }
                }
                finally
                {
                    ((BaseDao) source).checkDatabase();
                }
            }
            catch (SQLException e) {
                // An SQL failure is only logged, and the series is still published with whatever
                // sums were reached.
                log.error("Gather monthly top savers error", e);
            }
            
            // Written on the background thread; drawBarChart reads it in onPostExecute, which
            // AsyncTask runs after this method returns.
            WeeklyStatsTab.this.series = series;
            
            // month/day labels for the four weeks
            xLabels = new String[4];
            Calendar labelDate = Calendar.getInstance();
            for (int i = -3; i <= 0; i++) {
                labelDate.setTimeInMillis(Utils.adjustedTimeMillis(null, null, i, 0, 0, 0, 0, 0));
                // Calendar.MONTH counts from zero, so the added 1 turns a March date into "3/5".
                xLabels[i + 3] = (labelDate.get(Calendar.MONTH) + 1) + "/" + labelDate.get(Calendar.DAY_OF_MONTH);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // The task can finish after the fragment has been detached, so the chart is drawn only
            // while it is still attached.
            if (isAdded()){
                drawBarChart();
            }
        }

        
    }


}
