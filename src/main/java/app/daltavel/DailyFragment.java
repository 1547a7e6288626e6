/*
 * Builds a savings bar chart covering the past week for one domain. getLoadTask returns a
 * LoadDailyTask. Its doInBackground reads user-statistics records between consecutive day
 * boundaries, sums their savings into one bar per bucket, and stores the series and the month/date
 * labels in the fragment's fields. onPostExecute then draws the chart on the UI thread.
 */
package app.daltavel;

import android.content.Context;
import android.os.AsyncTask;

import com.velledex.common.datausage.Utils;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;

import app.cache.sqlstore.BaseDao;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.ResourceStatisticReader;
import app.client.SchemaTable;
import app.client.Sync;
import app.di.DirectoryReaderFactoryImpl;
import app.chart.StatsRequest;
import app.util.text.TextBuilders;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import usage.stats.UsageRecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.XYSeries;

public class DailyFragment extends SavingsFragment {
	@Override
	public String getSavedSuffix() {
		return new String("per day");
	}

	@Override
	public AsyncTask<Context, Void, Void> getLoadTask() {
		// A new task is built on each call because an AsyncTask instance can be executed only
		// once.
		return new LoadDailyTask();
	}

	public class LoadDailyTask extends AsyncTask<Context, Void, Void> {
		@Override
		public Void doInBackground(Context... params) {
			MailStore userStatistics = repositories.getUserStatistics();
			MailStore monthlyStatistics = repositories.getMonthlyStatistics();
			MessageTable msgTable = repositories.getDomainStatistics();
			ResourceStatisticReader reader = repositories.getResourceStatistics();
			Sync sync = repositories.getResponseHashes();
			SchemaTable schemaTable = domainStore.getSchemaTable();
			DirectoryReaderFactoryImpl readerFactory = new DirectoryReaderFactoryImpl();

			PreferencesManager preferencesManager = null;
			AccountManager accountManager = null;
			// If either getter throws a RuntimeException it is swallowed, and any manager not yet
			// fetched stays null when passed to StatsRequest.
			try {
				preferencesManager = cacheHelper.getPreferencesManager();
				accountManager = cacheHelper.getAccountManager();
			} catch (RuntimeException e) {}

			StatsRequest statsRequest = new StatsRequest(userStatistics, monthlyStatistics,
					msgTable, reader, sync, schemaTable, preferencesManager,
					accountManager, readerFactory, modeManager, getActivity(), cacheStore);

			AcctDomain acctDomain = DailyFragment.this.acctDomain;
			// When this preference is true, each bucket is queried by referer domain and stat
			// source; otherwise it is queried by stat source alone.
			boolean filterBySite = DailyFragment.this.modeManager.getBoolean(
					MelvinorPreference.GUI_PER_SITE_SHOWING);

			//Create the daily array up to the current day
			ArrayList<Long> dailyArray = new ArrayList<Long>();
			//Day 0 is 7 days ago
			dailyArray.add(Utils.adjustedTimeMillis(null, null, null, -7, 0, 0, 0, 0));
			//Days 1-6 are six to one days ago
			dailyArray.add(Utils.adjustedTimeMillis(null, null, null,
				TextBuilders.addLongToList(Utils.adjustedTimeMillis(null, null, null,
				TextBuilders.addLongToList(Utils.adjustedTimeMillis(null, null, null,
				TextBuilders.addLongToList(Utils.adjustedTimeMillis(null, null, null,
				TextBuilders.addLongToList(Utils.adjustedTimeMillis(null, null, null,
				TextBuilders.addLongToList(Utils.adjustedTimeMillis(null, null, null, -6, 0, 0, 0, 0),
				dailyArray, -5), 0, 0, 0, 0),
				dailyArray, -4), 0, 0, 0, 0),
				dailyArray, -3), 0, 0, 0, 0),
				dailyArray, -2), 0, 0, 0, 0),
				dailyArray, -1), 0, 0, 0, 0));
			// Final day is today
			dailyArray.add(System.currentTimeMillis());
			// Setup all arrays, the size is dailyArray.size()
			String seriesTitle = acctDomain.getRefererDomain();

			XYSeries series = StatsRequest.createSeries(seriesTitle, dailyArray.size());
			try {
				MailStore chartUserStatistics = repositories.getUserStatistics();

				// openDatabase sits inside the try, so checkDatabase runs whether opening, a query
				// or the summing throws.
				try {
					((BaseDao) chartUserStatistics).openDatabase();
					// Entries i and i+1 are the start and end of bucket i, so the list must rise
					// in time; size()-1 buckets are queried and the last one ends at the current
					// time.
					for (int i = 0; i < dailyArray.size() - 1; ++i) {
						List<UsageRecord> usageRecordList = new ArrayList<UsageRecord>();

						if (filterBySite) {
							usageRecordList = chartUserStatistics.listFiltered(acctDomain.getRefererDomain(),
									acctDomain.getStatSource(),
									dailyArray.get(i), dailyArray.get(i + 1));
						}
						else {
							usageRecordList = chartUserStatistics.listByKeyRange(acctDomain.getStatSource(),
									dailyArray.get(i), dailyArray.get(i + 1));
						}

						for (UsageRecord record : usageRecordList) {
							// add(i, i, y) inserts at index i and pushes the old point to i+1,
							// which remove then drops, so bucket i's value becomes a running sum:
							// a bar at 10 with records saving 100 and 50 ends at 160.
							series.add(i, i, series.getY(i) + record.getSavings());
							series.remove(i + 1);
						}
					}
				} finally {
					((BaseDao) chartUserStatistics).checkDatabase();
				}
			} catch (SQLException e) {
				// After logging, the task goes on and keeps whatever buckets were filled before
				// the failure.
				log.error("Gather monthly top savers error", e);
			}

			DailyFragment.this.series = series;

			//Get the labels for the x-axis
			xLabels = new String[7];
			Calendar cal = Calendar.getInstance();

			// Labels run from i = -6 into xLabels[0] to today at xLabels[6]; Calendar.MONTH is
			// zero-based, hence the +1, so March 5 reads "3/5".
			for(int i=-6; i<1; i++) {
				cal.setTimeInMillis(Utils.adjustedTimeMillis(null, null, null,
						i, 0, 0, 0, 0));
				xLabels[i+6] = (cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DATE);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// Runs on the UI thread; isAdded() skips drawing if the fragment was detached while
			// the task ran.
			super.onPostExecute(result);
			//Only draw the chart if the Fragment is still added
			if(isAdded())
				drawBarChart();
		}

	}

	@Override
	public int getXAxisMin() {
		// Together with getXAxisMax, this spans one unit past each end of label indexes 0 to 6.
		return -1;
	}

	@Override
	public int getXAxisMax() {
		return 7;
	}
}
