/*
 * Supplies the past-week view of domain statistics to StatisticsFragment. loadDomains uses the
 * gatherer's weekly top savers. loadAllDomains reads only the request data source over the current
 * seven-day window, and getChartLabels produces one month/date label for each of those seven days.
 */
package app.daltavel;

import com.velledex.common.datausage.Utils;
import com.velledex.utilities.AcctDomain;

import app.cache.sqlstore.BaseDao;
import app.preferences.DataUsageStatsGatherer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyFragment extends StatisticsFragment {

	public WeeklyFragment() {
		// Caps the chart at six series instead of the inherited default.
		maxSeries = 6;
	}

	@Override
	public List<AcctDomain> loadDomains(DataUsageStatsGatherer gatherer) {
		List<AcctDomain> statsList = gatherer.getWeeklyTopSavers();
		return filterVisibleDomains(statsList);
	}

	@Override
	public List<AcctDomain> loadAllDomains(DataUsageStatsGatherer gatherer) {
		List<AcctDomain> stats = new ArrayList<AcctDomain>();
		// Same day-offset form as the daily chart: the window starts six days back and ends one
		// day ahead, covering today.
		long startTimeMillis = Utils.adjustedTimeMillis(null, null, null, -6, 0, 0, 0, 0);
		long endTimeMillis = Utils.adjustedTimeMillis(null, null, null, 1, 0, 0, 0, 0);

		// A SQLException is ignored, and whatever was gathered before it is filtered and returned.
		try {
			((BaseDao) gatherer.requestDataSource).openDatabase();
			try {
				gatherer.gatherTopSaversFromUserStats(gatherer.requestDataSource, stats,
						startTimeMillis, endTimeMillis);
			} finally {
				((BaseDao) gatherer.requestDataSource).checkDatabase();
			}
		} catch (SQLException e) {
			// ignore
		}
		return filterVisibleDomains(stats);
	}

	@Override
	public Object getStatsSource() {
		return this;
	}

	@Override
	public String[] getChartLabels() {
		calendar.setTime(new Date());
		String[] labels = new String[7];
		// Filled from today backwards: labels[6] is today and labels[0] is six days ago, with the
		// shared calendar stepping one day back each pass.
		for (int i = 6; i >= 0; --i) {
			labels[i] = new String(getCurrentMonth()+"/"+ calendar.get(Calendar.DATE));
			calendar.add(Calendar.DATE, -1);
		}
		return labels;
	}
}
