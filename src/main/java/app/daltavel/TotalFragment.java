/*
 * Supplies the all-time view of domain statistics to StatisticsFragment. loadDomains uses the
 * gatherer's top-saver list, while loadAllDomains scans the user and request data sources from
 * time 0 up to now. getChartLabels labels only the first and last chart points, with dates taken
 * from the app's first install time and from the current time.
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

public class TotalFragment extends StatisticsFragment {
    @Override
    public List<AcctDomain> loadDomains(DataUsageStatsGatherer gatherer) {
        List<AcctDomain> stats = new ArrayList<AcctDomain>();
        // The gatherer fills the list passed in; the result is then narrowed by
        // filterVisibleDomains.
        gatherer.gatherTopSavers(stats);
        return filterVisibleDomains(stats);
    }

    @Override
    public List<AcctDomain> loadAllDomains(DataUsageStatsGatherer gatherer) {
        List<AcctDomain> stats = new ArrayList<AcctDomain>();
        Date currentTime = new Date();
        // A start of 0 makes the range reach back to the epoch, so every stored record up to now
        // is included.
        long startTimeMillis = 0L;
        long endTimeMillis = currentTime.getTime();

        // Each source has its own try, so a SQLException from the user source is ignored and the
        // request source is still read into the same list.
        try {
            ((BaseDao) gatherer.userDataSource).openDatabase();
            try {
                gatherer.gatherTopSaversFromUserStats(gatherer.userDataSource, stats,
                        startTimeMillis, endTimeMillis);
            } finally {
                ((BaseDao) gatherer.userDataSource).checkDatabase();
            }
        } catch (SQLException e) {
            // ignore
        }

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
        String[] labels = new String[0];
        // With no series the empty array is returned; otherwise the size matches the first series'
        // point count, and only the first and last entries are set, leaving the middle ones null.
        if (seriesList != null && seriesList.size() > 0) {
            int size = seriesList.get(0).getItemCount();
            labels = new String[size];
            long installTime;
            // Any failure to read firstInstallTime falls back to the current time.
            try {
                installTime = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0).firstInstallTime;
            } catch (Exception e) {
                installTime = System.currentTimeMillis();
            }
            Date installDate = new Date(installTime);
            calendar.setTimeInMillis(Utils.adjustedTimeMillis(
                    installDate, -1, null, null, null, null, null, null));
            labels[0] = getCurrentMonth() + "/" + calendar.get(Calendar.YEAR);

            calendar.setTimeInMillis(System.currentTimeMillis());
            // When size is 1, this overwrites labels[0], so the single label shows the current
            // year.
            labels[size - 1] = getCurrentMonth() + "/" + calendar.get(Calendar.YEAR);
        }
        return labels;
    }
}
