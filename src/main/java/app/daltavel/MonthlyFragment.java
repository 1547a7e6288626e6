/*
 * Builds a savings bar chart with one bar for each recent month for one domain. getLoadTask
 * returns a LoadMonthlyTask. Its doInBackground queries both the user-statistics and the
 * monthly-statistics stores over consecutive month boundaries and adds both stores' savings into
 * the same bar. The series and the month/date labels are left in the fragment's fields for
 * drawBarChart, which onPostExecute calls on the UI thread if the fragment is still added.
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

public class MonthlyFragment extends SavingsFragment {
	@Override
	public String getSavedSuffix() {		
		return new String("per month");
	}

	@Override
	public AsyncTask<Context, Void, Void> getLoadTask() {
		// A fresh task is returned on each call because an AsyncTask instance can be executed only
		// once.
		return new LoadMonthlyTask();
	}
	
	public class LoadMonthlyTask extends AsyncTask<Context, Void, Void> {
		@Override
		public Void doInBackground(Context... params) {
			MailStore userStatistics = repositories.getUserStatistics();
			MailStore monthlyStatistics = repositories.getMonthlyStatistics();
			MessageTable msgTable = repositories.getDomainStatistics();
			ResourceStatisticReader reader = repositories.getResourceStatistics();
			Sync sync = repositories.getResponseHashes();
			SchemaTable schemaTable = domainStore.getSchemaTable();
			DirectoryReaderFactoryImpl readerFactory =
				new DirectoryReaderFactoryImpl();

			PreferencesManager preferencesManager = null;
			AccountManager accountManager = null;
			// A RuntimeException from either getter is swallowed, and any manager not yet fetched
			// stays null when passed to StatsRequest.
			try {
				preferencesManager = cacheHelper.getPreferencesManager();
				accountManager = cacheHelper.getAccountManager();
			} catch (RuntimeException e) {}

			StatsRequest statsRequest = new StatsRequest(userStatistics,
					monthlyStatistics, msgTable, reader, sync,
					schemaTable, preferencesManager, accountManager,
					readerFactory, modeManager, getActivity(), cacheStore);

			AcctDomain acctDomain = MonthlyFragment.this.acctDomain;
			// This preference chooses between querying both stores by referer domain plus stat
			// source, or by stat source alone.
			boolean filterBySite = MonthlyFragment.this.modeManager.getBoolean(MelvinorPreference.GUI_PER_SITE_SHOWING);

			//Create the monthly array up to the current day
			ArrayList<Long> monthlyArray = new ArrayList<Long>();
			//Entry 0 is four months ago
			monthlyArray.add(Utils.adjustedTimeMillis(null, -4, null, null, 0, 0, 0, 0));
			//Entries 1-3 are three, two and one month ago
			monthlyArray.add(Utils.adjustedTimeMillis(null,
					TextBuilders.addLongToList(Utils.adjustedTimeMillis(null,
							TextBuilders.addLongToList(Utils.adjustedTimeMillis(null,
									-3, null, null, 0, 0, 0, 0),
									monthlyArray, -2), null, null,
									0, 0, 0, 0),
									monthlyArray, -1), null, null,
									0, 0, 0, 0));
			// Final day is today
			monthlyArray.add(System.currentTimeMillis());
			// Setup all arrays, the size is monthlyArray.size()
			String seriesTitle = acctDomain.getRefererDomain();

			XYSeries series = StatsRequest.createSeries(seriesTitle, monthlyArray.size());
			try {
				MailStore chartUserStatistics = repositories.getUserStatistics();
				MailStore chartMonthlyStatistics = repositories.getMonthlyStatistics();
				// The monthly store is opened inside the user store's try, so each one is passed
				// to checkDatabase even when the loop or the other store throws.
				try {
					((BaseDao) chartUserStatistics).openDatabase();
					try {
						((BaseDao) chartMonthlyStatistics).openDatabase();
						// Entries i and i+1 bound bucket i, so the list must be in rising time
						// order; size()-1 buckets are queried, the last one ending at the current
						// time.
						for (int i = 0; i < monthlyArray.size() - 1; ++i) {
							List<UsageRecord> usageRecordList = new ArrayList<UsageRecord>();
							List<UsageRecord> monthlyUsageRecordList = new ArrayList<UsageRecord>();

							if (filterBySite) {
								usageRecordList = chartUserStatistics.listFiltered(
										acctDomain.getRefererDomain(),
										acctDomain.getStatSource(),
										monthlyArray.get(i), monthlyArray.get(i + 1));
								monthlyUsageRecordList = chartMonthlyStatistics.listFiltered(
										acctDomain.getRefererDomain(),
										acctDomain.getStatSource(),
										monthlyArray.get(i), monthlyArray.get(i + 1));
							}
							else {
								usageRecordList = chartUserStatistics.listByKeyRange(
										acctDomain.getStatSource(),
										monthlyArray.get(i), monthlyArray.get(i + 1));
								monthlyUsageRecordList = chartMonthlyStatistics.listByKeyRange(
										acctDomain.getStatSource(),
										monthlyArray.get(i), monthlyArray.get(i + 1));
							}

							for (UsageRecord record : usageRecordList) {
								// Inserting at i pushes the previous point to i+1, and remove
								// drops it, so bucket i's y becomes the running sum: a bar at 0
								// with records of 30 and 20 ends at 50.
								series.add(i, i, series.getY(i) + record.getSavings());
								series.remove(i + 1);
							}
							// The monthly store's records go into the same bucket, so each bar is
							// the sum from both stores.
							for (UsageRecord monthlyRecord : monthlyUsageRecordList) {
								series.add(i, i, series.getY(i) + monthlyRecord.getSavings());
								series.remove(i + 1);
							}
						}
					} finally {
						((BaseDao) chartMonthlyStatistics).checkDatabase();
					}
				} finally {
					((BaseDao) chartUserStatistics).checkDatabase();
				}
			} catch (SQLException e) {
				// Once the error is logged, the partially filled series is still published below,
				// so bars after the failure keep their initial values.
				log.error("Gather monthly top savers error", e);
			}
			MonthlyFragment.this.series = series;

			//Get the labels for the x-axis
			xLabels = new String[4];
			Calendar cal = Calendar.getInstance();

			// Four labels from i = -3 into xLabels[0] up to i = 0 into xLabels[3]; the +1 turns
			// the zero-based Calendar.MONTH into a month number.
			for(int i=-3; i<1; i++) {
				cal.setTimeInMillis(Utils.adjustedTimeMillis(
						null, i, null, 0, 0, 0, 0, 0));
				xLabels[i+3] = (cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DATE);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			//Only draw the chart if the Fragment is still added
			if(isAdded()) {
				drawBarChart();
			}
		}

	}

	@Override
	public int getXAxisMin() {
		return -1;
	}

	@Override
	public int getXAxisMax() {
		// Together with getXAxisMin, the range -1 to 5 spans past both ends of the four label
		// indexes 0 to 3.
		return 5;
	}
			
}
